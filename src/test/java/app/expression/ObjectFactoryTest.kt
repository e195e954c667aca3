/*
 * Tests ObjectFactory's expression resolver. It covers arithmetic with operator precedence and
 * left-to-right order, integer and floating results, string escapes and concatenation, and hex and
 * long literals. It also covers static fields and methods reached by class name, and variables
 * created by assignment as opposed to read-only presets. Failures must surface as
 * ReflectionException with a message naming the fault.
 */
package app.expression

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ObjectFactoryTest {
    private val factory = ObjectFactory.getInstance()

    /**
     * Returns the error message, and fails the test when the expression resolves without throwing.
     */
    private fun failure(expression: String): String {
        try {
            factory.resolve(expression)
        } catch (e: ReflectionException) {
            return e.message ?: ""
        }
        fail("no error for $expression")
        return ""
    }

    @Test
    fun evaluatesArithmeticLiteralsAndReferences() {
        assertEquals(14, factory.resolve("2+3*4"))
        // 8-2-1 is (8-2)-1 = 5, evaluated left to right, not 8-(2-1) = 7.
        assertEquals(5, factory.resolve("8-2-1"))
        assertEquals(-6, factory.resolve("-2*3"))
        // Integer operands divide as integers, so 7/2 gives 3.
        assertEquals(3, factory.resolve("7/2"))
        assertEquals(7.5, factory.resolve("(1+2)*2.5"))
        assertEquals("ab1", factory.resolve("\"a\\u0062\" + 1"))
        // Adding a long literal makes the sum a long: 0x1F is 31.
        assertEquals(31L, factory.resolve("0x1F + 0L"))
        assertEquals(Integer.MAX_VALUE, factory.resolve("java.lang.Integer.MAX_VALUE"))
        assertEquals(3, factory.resolve("java.lang.Math.max(2, 3)"))
        assertTrue((factory.resolve("java.lang.String.*m") as String).startsWith("Methods in class[class java.lang.String]"))
    }

    @Test
    fun assignsCreatedObjectsButNotPresets() {
        factory.setPreset("preset", "p")
        assertEquals("ab", factory.resolve("sb = new java.lang.StringBuilder(\"ab\")").toString())
        assertEquals(3, factory.resolve("sb.append('c').length()"))
        assertEquals(1, factory.resolve("preset.length()"))
        assertTrue(failure("preset = 1").contains("is preset"))
        // Drops the created sb so it does not carry over into other tests that share the
        // singleton.
        factory.clearCreated()
    }

    @Test
    fun reportsErrors() {
        assertTrue(failure("5/0").contains("Division by zero"))
        assertTrue(failure("(1+2").contains("Expected ')'"))
        assertTrue(failure("\"open").contains("Unterminated"))
        assertTrue(failure("1 # 2").contains("Unexpected character"))
    }
}
