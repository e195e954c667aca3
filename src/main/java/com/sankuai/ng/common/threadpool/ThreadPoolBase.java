/*
 * Declares an empty abstract type with no members or behavior.
 */
package com.sankuai.ng.common.threadpool;

public abstract class ThreadPoolBase {
}
