/*
 * Runnable that requests pointer capture on the view returned by getView() of the target's field
 * a.
 */
package com.unity3d.player.a;

public final class k implements Runnable {

    public final m b;

    public k(m target) {
        this.b = target;
    }

    @Override
    public final void run() {
        this.b.a.getView().requestPointerCapture();
    }
}
