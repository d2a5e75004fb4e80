/*
 * Stand-in for the Unity engine's OrientationLockListener; the engine is not part of this build.
 * It holds the context that i reads and the native call that i makes, which does nothing here.
 */
package com.unity3d.player;

import android.content.Context;

public class OrientationLockListener {
    public final Context b;

    public OrientationLockListener(Context context) {
        this.b = context;
    }

    public void nativeUpdateOrientationLockState(int state) {
    }
}
