package com.priterex.essentialkit.taskservices;

/**
 * Listener handed in with a runtime task; it is kept with the task's details.
 */
public interface ITaskListener
{
}
