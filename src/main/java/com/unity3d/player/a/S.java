/*
 * Network callback registered by T that writes T's transport code b on each capability change and
 * resets it to 0 when the network is lost or unavailable.
 */
package com.unity3d.player.a;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class S extends ConnectivityManager.NetworkCallback {

    public final T a;

    public S(T connectivity) {
        super();
        this.a = connectivity;
    }

    /**
     * Yields 1 for cellular and 2 for anything else.
     */
    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        super.onCapabilitiesChanged(network, capabilities);
        // A network that reports cellular among several transports counts as 1, since this check
        // runs first.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            this.a.b = 1;
            return;
        }
        this.a.b = 2;
    }

    @Override
    public final void onLost(Network network) {
        super.onLost(network);
        this.a.b = 0;
    }

    @Override
    public final void onUnavailable() {
        super.onUnavailable();
        this.a.b = 0;
    }
}
