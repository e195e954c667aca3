/*
 * Checks HostnameMatcher's wildcard rules: "*" stands for exactly one whole leftmost label, never
 * zero or two, nor part of a label; case and a trailing dot are ignored; plain names compare
 * case-insensitively; an empty label fails.
 */
package net.selladex

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HostnameMatcherTest {
    private val matcher = HostnameMatcher.INSTANCE

    @Test
    fun wildcardCoversOneLabelOnly() {
        assertTrue(matcher.matchWildcard("a.b.com", "*.b.com"))
        assertTrue(matcher.matchWildcard("a.b.com.", "*.B.COM"))
        assertFalse(matcher.matchWildcard("x.a.b.com", "*.b.com"))
        assertFalse(matcher.matchWildcard("b.com", "*.b.com"))
        assertFalse(matcher.matchWildcard("wa.b.com", "w*.b.com"))
        assertFalse(matcher.matchWildcard("a.b.com", "*.*.com"))
        assertTrue(matcher.matchWildcard("b.com", "B.com"))
        assertFalse(matcher.matchWildcard(".b.com", "*.b.com"))
    }
}
