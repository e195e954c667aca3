package com.dorsazo.shell;

import java.util.List;

import compat.ListCompat;

public abstract class ShellUtils {
    /**
     * Wraps the single object as a one-element list.
     */
    public static List asList(Object object) {
        return ListCompat.listOf(new Object[]{object});
    }
}
