package com.priterex.essentialkit.taskservices;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.priterex.essentialkit.utilities.Logger;

/**
 * Keeps a WorkManager slot open for a listener. It repeatedly posts to the listener's thread until
 * the work is stopped.
 */
public class ProxyTaskWorker extends Worker
{
    public static final String TASK_ID = "TASK_ID";

    /**
     * Kept in a field so onStopped can find the cache entry.
     */
    private String taskId;
    public ProxyTaskWorker(@NonNull Context context,
                      @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        Data inputData = this.getInputData();
        if(inputData != null)
        {
            taskId = inputData.getString(TASK_ID);
        }

        BackgroundProcessingTaskDetails details = null;
        if (taskId != null) {
            details = ProxyTaskDetailsCache.getDetails(taskId);
        }

        if(details == null)
        {
            Logger.error("This is a runtime task and no details exist for the taskId: " + taskId + ". This can mean the runtime is not available anymore to execute this task as it requires runtime.");
            return Result.failure();
        }

        // The listener runs on the captured looper, not on this worker thread.
        Handler handler = new Handler(details.looper);
        IBackgroundProcessingListener listener = details.listener;
        listener.onBegin();
        ProxyTaskRunnable proxyTaskRunnable = new ProxyTaskRunnable(listener);
        // Keep posting to the listener's looper until the work is stopped
        while(!isStopped())
        {
            try {
                // Posts every 100 ms. The loop exits only when the work is stopped.
                handler.post(proxyTaskRunnable);
                Thread.sleep(100);
            } catch (InterruptedException e) {
                //Guard this call
            }
        }

        return Result.success();
    }

    @Override
    public void onStopped()
    {
        // An entry still present here means the stop was not a cancelTask call, so the listener
        // gets onExpiry, on its own looper like its other calls. The entry is removed either way.
        BackgroundProcessingTaskDetails details = ProxyTaskDetailsCache.getDetails(taskId);
        if(details != null)
        {
            new Handler(details.looper).post(details.listener::onExpiry);
        }
        ProxyTaskDetailsCache.remove(taskId);
    }
}
