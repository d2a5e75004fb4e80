package com.unity3d.player.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class B extends View {

    public final b c;
    public Bitmap b;

    public B(b viewHolder, Context context) {
        super(context);
        this.c = viewHolder;
    }

    /**
     * Blocks the calling thread up to 2000 ms while PixelCopy fills the bitmap on a private
     * handler thread. The surface must have a nonzero size for createBitmap.
     */
    public final void a(SurfaceView surface) {
        b = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        HandlerThread handlerThread = new HandlerThread("PlaceHolderView");
        handlerThread.start();
        Semaphore semaphore = new Semaphore(0);
        try {
            PixelCopy.request(surface, b, new a(this, semaphore), new Handler(handlerThread.getLooper()));
            // A timeout is logged as a warning and the view keeps no background.
            if (!semaphore.tryAcquire(2000, TimeUnit.MILLISECONDS)) {
                Q.a(Log.WARN, "Timeout while copying surface view.");
            }
        }
        catch (InterruptedException e) {
            Q.a(Log.ERROR, e.getMessage());
        }
        finally {
            // Quit in every path, a failed request included, so each call leaves no thread behind.
            handlerThread.quitSafely();
        }
    }
}
