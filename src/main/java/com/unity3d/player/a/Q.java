/*
 * Writes error and warning messages to the Android log under the tag Unity and drops any other
 * priority, such as Log.DEBUG.
 */
package com.unity3d.player.a;

import android.util.Log;

public abstract class Q {
    // Suppresses all output when set.
    public static boolean a = false;

    public static void a(int priority, String message) {
        if (a) return;
        if (priority == Log.ERROR) {
            Log.e("Unity", message);
        }
        if (priority == Log.WARN) {
            Log.w("Unity", message);
        }
    }
}
