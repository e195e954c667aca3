/*
 * Null-aware emptiness and equality checks. isEmpty handles strings, collections and maps by
 * delegating to StringUtils and CollectionsUtils; an overload handles arrays.
 */
package com.sankuai.ng.commonutils;

import java.util.Collection;
import java.util.Map;

public final class ObjectUtils {
    private ObjectUtils() {
        // Throws so that even a reflective construction fails.
        throw new UnsupportedOperationException();
    }

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }

        if (obj instanceof String) {
            return StringUtils.isEmpty((CharSequence) obj);
        }

        if (obj instanceof Collection) {
            return CollectionsUtils.isEmpty((Collection) obj);
        }

        if (obj instanceof Map) {
            return CollectionsUtils.isEmpty((Map) obj);
        }

        // Any other non-null value counts as non-empty, including an array passed with static type
        // Object.
        return false;
    }

    public static boolean isEmpty(Object[] array){
        return array == null || array.length <= 0;
    }

    public static boolean safeEquals(Object obj1, Object obj2) {
        // Two nulls are equal; otherwise obj1.equals decides.
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }
}
