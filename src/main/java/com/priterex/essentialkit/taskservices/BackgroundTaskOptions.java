/*
 * Immutable options for a runtime task: whether it runs on the calling thread, and its start
 * delay.
 */
package com.priterex.essentialkit.taskservices;

public class BackgroundTaskOptions
{
    public final boolean executeOnCallingThread;
    /**
     * Initial delay in seconds.
     */
    public final float delay;

    public BackgroundTaskOptions(boolean executeOnCallingThread, float delay)
    {
        this.executeOnCallingThread = executeOnCallingThread;
        this.delay = delay;
    }
}
