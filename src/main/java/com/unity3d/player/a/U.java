/*
 * Holds a single Runnable, which V stores when it registers its callback.
 */
package com.unity3d.player.a;

public final class U {

    public final Runnable a;

    public U(Runnable runnable) {
        this.a = runnable;
    }
}
