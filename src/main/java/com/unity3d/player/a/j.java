/*
 * Pairs a Context with a slot for an i observer, which starts null.
 */
package com.unity3d.player.a;

import android.content.Context;

public final class j {

    public final Context a;
    public i b;

    public j(Context context) {
        this.b = null;
        this.a = context;
    }
}
