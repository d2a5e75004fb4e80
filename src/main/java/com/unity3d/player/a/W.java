/*
 * Empty marker interface that declares no methods.
 */
package com.unity3d.player.a;

public interface W {
}
