package app.util

/**
 * A retry policy's state for one RetryableTask, kept in its retryContext.
 */
interface RetryContext
