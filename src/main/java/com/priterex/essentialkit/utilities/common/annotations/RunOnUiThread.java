package com.priterex.essentialkit.utilities.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method that its caller must invoke on the UI thread.
 */
@Target(ElementType.METHOD)
public @interface RunOnUiThread
{
}
