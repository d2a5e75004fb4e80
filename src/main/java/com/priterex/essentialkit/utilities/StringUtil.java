package com.priterex.essentialkit.utilities;

public class StringUtil
{
    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    /**
     * Drops the last extension, so "icon.v2.png" gives "icon.v2"; a name without a dot is kept.
     */
    public static String getFileNameWithoutExtension(String fileName)
    {
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);
    }
}
