/*
 * Pairs a Context, which a reads to find the Activity, with a B slot that starts null.
 */
package com.unity3d.player.a;

import android.content.Context;

public final class b {

    public final Context a;
    public B b;

    public b(Context context) {
        this.b = null;
        this.a = context;
    }
}
