/*
 * Global layout listener that calls reportSoftInputArea on its D after each layout pass in the
 * observed view tree.
 */
package com.unity3d.player.a;

import android.view.ViewTreeObserver;

public final class f implements ViewTreeObserver.OnGlobalLayoutListener {

    public final com.unity3d.player.D b;

    public f(com.unity3d.player.D dialog) {
        this.b = dialog;
    }

    @Override
    public final void onGlobalLayout() {
        this.b.reportSoftInputArea();
    }
}
