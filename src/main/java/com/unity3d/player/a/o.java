/*
 * Holds four instance flags, with c true and the rest false by default, plus one static flag e
 * shared by all instances.
 */
package com.unity3d.player.a;

public final class o {
    public boolean a;
    public boolean b;
    public boolean c;
    public boolean d;
    public static boolean e;

    public o() {
        this.a = false;
        this.b = false;
        this.c = true;
        this.d = false;
    }
}
