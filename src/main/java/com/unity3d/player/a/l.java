/*
 * Runnable that releases pointer capture on the view returned by getView() of the target's field
 * a.
 */
package com.unity3d.player.a;

public final class l implements Runnable {

    public final m b;

    public l(m target) {
        this.b = target;
    }

    @Override
    public final void run() {
        this.b.a.getView().releasePointerCapture();
    }
}
