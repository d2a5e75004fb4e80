/*
 * Writes debug, warning and error messages under one tag; only error passes its message through
 * String.valueOf, turning null into the text null.
 */
package com.priterex.essentialkit.utilities;

import android.util.Log;

public class Logger
{
    private static final String TAG = "EssentialKit";

    public static void debug(String message)
    {
        Log.d(TAG, message);
    }

    public static void warning(String message)
    {
        Log.w(TAG, message);
    }

    public static void error(String message)
    {
        Log.e(TAG, String.valueOf(message));
    }
}
