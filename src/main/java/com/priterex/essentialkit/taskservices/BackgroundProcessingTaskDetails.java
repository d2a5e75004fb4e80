/*
 * Pairs a proxy task's listener with its looper; ProxyTaskDetailsCache keeps one per task ID.
 */
package com.priterex.essentialkit.taskservices;

import android.os.Looper;

public class BackgroundProcessingTaskDetails
{
    public final Looper looper;
    public final IBackgroundProcessingListener listener;

    public BackgroundProcessingTaskDetails(Looper looper, IBackgroundProcessingListener listener)
    {
        this.looper = looper;
        this.listener = listener;
    }
}
