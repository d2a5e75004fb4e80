/*
 * Stand-in for the Unity engine's soft-input dialog (com.unity3d.player.D); the engine is not part
 * of this build. It holds the members that e, f and h use; the engine's own work behind them is
 * not rebuilt, so both methods do nothing here.
 */
package com.unity3d.player;

public class D {
    public M0 f;

    public void invokeOnClose() {
    }

    public void reportSoftInputArea() {
    }
}
