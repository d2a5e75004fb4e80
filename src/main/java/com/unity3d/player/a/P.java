/*
 * Reads the language tag from a given input method subtype.
 */
package com.unity3d.player.a;

import android.view.inputmethod.InputMethodSubtype;

public abstract class P {
    public static String a(InputMethodSubtype inputMethodSubtype) {
        return inputMethodSubtype.getLanguageTag();
    }
}
