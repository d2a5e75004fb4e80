/*
 * Stand-in for the third-party module behind OSModuleManager (com.oooooOoooo00.b), which cannot be
 * had here. c only logs what it was handed.
 */
package com.oooooOoooo00;

import android.content.Context;
import android.util.Log;

public class b {
    public static void c(Context context, String source, String appId) {
        Log.i("OSModule", "init source=" + source + " appId=" + appId);
    }
}
