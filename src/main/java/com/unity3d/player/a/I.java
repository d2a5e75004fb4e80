/*
 * Static helper that builds a camera2 SessionConfiguration from a session type, output list,
 * callback executor and state callback, passed through unchanged.
 */
package com.unity3d.player.a;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.SessionConfiguration;

import java.util.List;
import java.util.concurrent.Executor;

public abstract class I {
    public static SessionConfiguration a(int sessionType, List outputs, Executor executor, CameraCaptureSession.StateCallback callback) {
        return new SessionConfiguration(sessionType, outputs, executor, callback);
    }
}
