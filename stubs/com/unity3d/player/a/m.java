/*
 * Stand-in for the Unity engine's pointer-capture holder (com.unity3d.player.a.m); the engine is
 * not part of this build. k and l read the view of its field a.
 */
package com.unity3d.player.a;

import android.view.View;

public class m {
    public interface Host {
        View getView();
    }

    public final Host a;

    public m(Host host) {
        this.a = host;
    }
}
