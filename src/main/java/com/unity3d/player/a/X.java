/*
 * Runnable that sets the captured bitmap as B's background, over a black layer; a posts it to the
 * UI thread after a successful pixel copy.
 */
package com.unity3d.player.a;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public final class X implements Runnable {

    public final a b;

    public X(a listener) {
        this.b = listener;
    }

    @Override
    public final void run() {
        // Black sits beneath the bitmap, so transparent pixels show as black.
        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        // this.b.b is the B view, and that view's field b is the bitmap PixelCopy filled.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(this.b.b.getResources(), this.b.b.b);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{colorDrawable, bitmapDrawable});
        this.b.b.setBackground(layerDrawable);
    }
}
