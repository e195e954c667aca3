/*
 * Wraps one object into a single-element list through Kotlin's listOf.
 */
package com.dorsazo.shell;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class ShellUtils {
    public static List asList(Object object) {
        return CollectionsKt.listOf(new Object[]{object});
    }
}
