/*
 * Stand-in for the Unity engine's camera owner type (com.unity3d.player.a.L) that C hands to n;
 * the engine is not part of this build and nothing calls a member of it here.
 */
package com.unity3d.player.a;

public class L {
}
