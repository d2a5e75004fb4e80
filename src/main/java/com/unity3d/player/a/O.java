/*
 * Interface for a text-entry component. One call with ten parameters sets it up with initial text,
 * a character limit, a placeholder, alignment and display flags. The other methods adjust text,
 * selection, the limit and input hiding, attach M0 and r0 listeners, or hide it.
 */
package com.unity3d.player.a;

import com.unity3d.player.M0;
import com.unity3d.player.r0;

public interface O {

    public abstract void a();

    public abstract void hide();

    public abstract boolean isConsumeOutsideTouchesEnabled();

    public abstract void setCharacterLimit(int characterLimit);

    public abstract void a(M0 listener);

    public abstract void setHideInputField(boolean hide);

    public abstract void a(r0 listener);

    public abstract void setSelection(int start, int count);

    public abstract void setText(String text);

    public abstract void a(String text, int characterLimit, boolean isReadonly, boolean hasLabel, boolean shouldHideInput, boolean shouldConsumeOutsideTouches, String placeHolderText, int alignment, boolean isMultiline, boolean mobileKeyboard);
}
