package com.cydevia.laguhijaudaun;

final class ObjectUtil {
    private ObjectUtil() {
    }

    /** Null-safe equals: two nulls are equal. */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
