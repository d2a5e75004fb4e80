/*
 * Dialog dismiss listener that forwards every dismissal to invokeOnClose on its
 * com.unity3d.player.D, ignoring which DialogInterface fired.
 */
package com.unity3d.player.a;

import android.content.DialogInterface;

public final class e implements DialogInterface.OnDismissListener {

    public final com.unity3d.player.D b;

    public e(com.unity3d.player.D dialog) {
        this.b = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.b.invokeOnClose();
    }
}
