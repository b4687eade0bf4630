package com.mivorio.dev230101.app298732;

/**
 * Null-safe comparison of field values.
 */
final class EqualityHelper {

    private EqualityHelper() {
    }

    /**
     * Two nulls are equal; otherwise the first value's equals decides.
     */
    static boolean equal(Object a, Object b) {
        // A null first value against a non-null second gives false without calling equals.
        return a == null ? b == null : a.equals(b);
    }
}
