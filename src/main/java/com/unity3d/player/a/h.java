/*
 * Dialog cancel listener that reads the dialog's M0 field f at cancel time and calls its a(). A
 * listener assigned later is picked up, and nothing happens while f is null.
 */
package com.unity3d.player.a;

import android.content.DialogInterface;

import com.unity3d.player.M0;

public final class h implements DialogInterface.OnCancelListener {
    public final com.unity3d.player.D b;

    public h(com.unity3d.player.D dialog) {
        this.b = dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        M0 listener = this.b.f;
        if (listener != null) {
            listener.a();
        }
    }
}
