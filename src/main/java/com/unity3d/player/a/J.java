/*
 * Static method a() has an empty body and does nothing when called.
 */
package com.unity3d.player.a;

public abstract class J {
    public static void a() {
    }
}
