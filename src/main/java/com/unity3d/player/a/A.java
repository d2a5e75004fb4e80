/*
 * Holds a fixed four-int table with helpers that shift an index down by one or copy a table
 * prefix.
 */
package com.unity3d.player.a;

public abstract class A {
    public static final int[] a;

    static {
        a = new int[]{1, 2, 3, 4};
    }

    // Zero is rejected with a NullPointerException.
    public static int a(int i) {
        if (i == 0) {
            throw null;
        }
        return i - 1;
    }

    /**
     * For example, b(2) returns {1, 2}; i above 4 makes arraycopy throw, and a negative i fails
     * when the array is allocated.
     */
    public static int[] b(int i) {
        int[] result = new int[i];
        System.arraycopy(a, 0, result, 0, i);
        return result;
    }
}
