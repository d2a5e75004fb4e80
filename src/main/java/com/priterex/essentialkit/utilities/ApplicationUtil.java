package com.priterex.essentialkit.utilities;

import android.os.Handler;
import android.os.Looper;

public class ApplicationUtil
{
    /**
     * Runs the runnable on the main thread once delayMs milliseconds have passed.
     */
    public static void fireAfterDelay(Runnable runnable, long delayMs)
    {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }
}
