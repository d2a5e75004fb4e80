/*
 * Stand-in for the Unity engine's text input listener type (com.unity3d.player.r0) that O names;
 * the engine is not part of this build and nothing calls a member of it here.
 */
package com.unity3d.player;

public interface r0 {
}
