/*
 * Camera capture callback built on com.unity3d.player.n that overrides onCaptureBufferLost with an
 * empty body, so lost buffers are ignored here.
 */
package com.unity3d.player.a;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

public final class C extends com.unity3d.player.n {
    public C(L owner) {
        super(owner);
    }

    @Override
    public final void onCaptureBufferLost(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, Surface surface, long frameNumber) {
    }
}
