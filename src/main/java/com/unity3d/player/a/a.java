/*
 * Pixel-copy completion listener for B. It releases the semaphore that B.a waits on, and on
 * success schedules X on the Activity's UI thread to show the copied bitmap.
 */
package com.unity3d.player.a;

import android.app.Activity;
import android.content.Context;
import android.view.PixelCopy;

import java.util.concurrent.Semaphore;

public final class a implements PixelCopy.OnPixelCopyFinishedListener {

    public final B b;
    public final Semaphore a;

    public a(B view, Semaphore semaphore) {
        this.b = view;
        this.a = semaphore;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        // Released before the result is checked, so B.a stops waiting on failure as well as on
        // success instead of running into its 2000 ms timeout.
        this.a.release();
        // The background is only applied when the context is an Activity.
        if (copyResult == PixelCopy.SUCCESS) {
            Context context = this.b.c.a;
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.runOnUiThread(new X(this));
            }
        }
    }
}
