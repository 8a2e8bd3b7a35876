package com.dranelix.LaguJudikaOffline;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equals: two nulls are equal. */
    static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
