/*
 * Keeps at most one U wrapping the back-press Runnable. Registering creates it only if none
 * exists, so repeat calls keep the same U, and unregistering clears it.
 */
package com.unity3d.player.a;

public class V {
    public U a;
    public boolean c;
    public final Runnable b;

    public V(Runnable onBackPressed) {
        this.a = null;
        this.c = true;
        this.b = onBackPressed;
    }

    public void registerOnBackPressedCallback() {
        if (this.a != null) {
            return;
        }
        this.a = new U(this.b);
    }

    public void unregisterOnBackPressedCallback() {
        this.a = null;
    }
}
