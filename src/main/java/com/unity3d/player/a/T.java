/*
 * Tracks the device's current network transport as a code in b. The constructor seeds b from the
 * active network, and callback S updates it afterwards. If no ConnectivityManager is found, the
 * constructor logs an error and returns before registering, leaving b at 0; a() is then a no-op.
 */
package com.unity3d.player.a;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

public final class T {
    // 0 = no network, 1 = cellular, 2 = other transport
    public int b;
    public final S c;
    public final ConnectivityManager a;

    public T(Context context) {
        this.b = 0;
        this.c = new S(this);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.a = connectivityManager;
        if (connectivityManager == null) {
            Q.a(Log.ERROR, "NetworkConnectivity: ConnectivityManager not found");
            return;
        }
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities != null) {
                // Uses the same mapping as S: a cellular network gives 1 and any other gives 2. A
                // missing active network or missing capabilities leaves b at 0.
                this.b = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : 2;
            }
        }
        // Registering after the initial read lets later default-network changes reach S; a()
        // undoes this registration.
        connectivityManager.registerDefaultNetworkCallback(this.c);
    }

    public final void a() {
        ConnectivityManager connectivityManager = this.a;
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(this.c);
        }
    }
}
