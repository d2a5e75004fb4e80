package com.priterex.essentialkit.appshortcuts;

/**
 * One launcher shortcut: iconFileName names a file of the app's raw resources and may be empty.
 */
public class AppShortcutItem
{
    public final String identifier;
    public final String title;
    public final String subtitle;
    public final String iconFileName;

    public AppShortcutItem(String identifier, String title, String subtitle, String iconFileName)
    {
        this.identifier = identifier;
        this.title = title;
        this.subtitle = subtitle;
        this.iconFileName = iconFileName;
    }
}
