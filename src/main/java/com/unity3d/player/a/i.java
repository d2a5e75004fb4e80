/*
 * Settings observer that, on any change, reads the system auto-rotate setting through the
 * listener's content resolver and passes the value to nativeUpdateOrientationLockState. The
 * selfChange flag is ignored.
 */
package com.unity3d.player.a;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.unity3d.player.OrientationLockListener;

public final class i extends ContentObserver {

    public final OrientationLockListener a;

    public i(Handler handler, OrientationLockListener listener) {
        super(handler);
        this.a = listener;
    }

    @Override
    public final void onChange(boolean selfChange) {
        OrientationLockListener listener = this.a;
        if (listener != null) {
            ContentResolver cr = listener.b.getContentResolver();
            // A missing setting defaults to 0, the same value reported when auto-rotate is off.
            int orientationSettings = Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0);
            listener.nativeUpdateOrientationLockState(orientationSettings);
        }
    }
}
