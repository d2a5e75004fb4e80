/*
 * Subclass of t whose constructor sets the inherited field a to false.
 */
package com.unity3d.player.a;

public final class c extends t {
    public c() {
        this.a = false;
    }
}
