/*
 * Compares dotted numeric version strings part by part, treating missing trailing parts as zero.
 */
package com.zalvovan.samsung.agesignals.internal;

public final class VersionComparator {
    private VersionComparator() {
    }

    public static boolean isAtLeast(String actual, String minimum) {
        int[] a = parse(actual);
        int[] m = parse(minimum);
        if (a == null || m == null) {
            return false;
        }
        int length = Math.max(a.length, m.length);
        for (int i = 0; i < length; i++) {
            int av = i < a.length ? a[i] : 0;
            int mv = i < m.length ? m[i] : 0;
            if (av != mv) return av > mv;
        }
        return true;
    }

    /**
     * Returns null for null or blank input, non-numeric parts such as "6b", an empty part as in
     * "4..6", or negative parts.
     */
    private static int[] parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String[] parts = value.trim().split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                out[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return null;
            }
            if (out[i] < 0) {
                return null;
            }
        }
        return out;
    }
}
