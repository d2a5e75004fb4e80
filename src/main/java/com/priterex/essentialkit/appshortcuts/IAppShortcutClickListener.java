/*
 * Callback taking the identifier of an opened app shortcut.
 */
package com.priterex.essentialkit.appshortcuts;

public interface IAppShortcutClickListener
{
    void onClick(String identifier);
}
