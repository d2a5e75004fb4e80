/*
 * Stand-in for the Unity engine's soft-input cancel listener (com.unity3d.player.M0); the engine
 * is not part of this build.
 */
package com.unity3d.player;

public interface M0 {
    void a();
}
