package com.priterex.essentialkit.taskservices;

/**
 * The tick that ProxyTaskWorker posts to the listener's looper while the work runs; each run keeps
 * that looper busy with the task and does nothing else.
 */
public class ProxyTaskRunnable implements Runnable
{
    public final IBackgroundProcessingListener listener;

    public ProxyTaskRunnable(IBackgroundProcessingListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
    }
}
