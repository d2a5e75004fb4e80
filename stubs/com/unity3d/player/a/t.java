/*
 * Stand-in for the Unity engine's base class t (com.unity3d.player.a.t) that c extends; the engine
 * is not part of this build. Only the field that c sets is here.
 */
package com.unity3d.player.a;

public class t {
    public boolean a;
}
