/*
 * Stand-in for the Unity engine's camera capture callback base class (com.unity3d.player.n); the
 * engine is not part of this build. Only the constructor that C calls is here.
 */
package com.unity3d.player;

import android.hardware.camera2.CameraCaptureSession;

import com.unity3d.player.a.L;

public class n extends CameraCaptureSession.CaptureCallback {
    public n(L owner) {
    }
}
