/*
 * Schedules tasks on WorkManager as one-time work requests whose only input is a task id. The
 * callable parts stay in process-wide caches under that id: RuntimeTaskDetailsCache for runtime
 * tasks run by RuntimeTaskWorker, and ProxyTaskDetailsCache for proxy tasks run by
 * ProxyTaskWorker. A worker must therefore run in the process that filled the cache. Each request
 * is unique work named by its task id and carries one shared tag, which is how cancelAllTasks
 * reaches all of them.
 */
package com.priterex.essentialkit.taskservices;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.priterex.essentialkit.utilities.Logger;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BackgroundTaskManager
{
    /**
     * Set from the activity, this context serves only to obtain the WorkManager instance.
     */
    private Context context;

    //------------------------------------------------------------------------
    // CONSTANTS
    //------------------------------------------------------------------------
    private final String WorkerTag = "EssentialKit.BackgroundTaskManager";

    public BackgroundTaskManager(Activity activity)
    {
        this.context = activity;
    }

    public void queueTask(String taskId, IRunningTask task, BackgroundTaskOptions options, ITaskListener listener)
    {
        // Looper.myLooper returns null on a thread without a looper, so even with
        // executeOnCallingThread the stored looper may be null.
        Looper looper = options.executeOnCallingThread ? Looper.myLooper() : null;
        RuntimeTaskDetails details = new RuntimeTaskDetails(looper, task, options, listener);
        // The cache entry is written before enqueueing, so the worker finds it as soon as it
        // starts.
        RuntimeTaskDetailsCache.AddTask(taskId, details);

        Data inputData = new Data.Builder()
                .putString(RuntimeTaskWorker.TASK_ID, taskId)
                .build();
        // The delay is given in seconds and cast to whole milliseconds, e.g. 1.5 gives 1500 ms.
        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(RuntimeTaskWorker.class)
                        .setInputData(inputData)
                        .setInitialDelay((long)(options.delay * 1000), TimeUnit.MILLISECONDS)
                        .addTag(WorkerTag);
        // WorkManager refuses to build delayed expedited work, so only undelayed tasks are expedited.
        if (options.delay <= 0)
        {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        OneTimeWorkRequest work = builder.build();


        // With REPLACE, any pending or running work under the same task id is cancelled and this
        // request takes its place.
        WorkManager.getInstance(this.context)
                .enqueueUniqueWork(taskId, ExistingWorkPolicy.REPLACE, work);
    }

    public void queueTask(IRunningTask task)
    {
        // A random UUID makes each call its own unique work, with no looper, options or listener
        // stored.
        String taskId = UUID.randomUUID().toString();
        RuntimeTaskDetails details = new RuntimeTaskDetails(null, task, null, null);
        RuntimeTaskDetailsCache.AddTask(taskId, details);

        Data inputData = new Data.Builder()
                .putString(RuntimeTaskWorker.TASK_ID, taskId)
                .build();
        OneTimeWorkRequest work =
                new OneTimeWorkRequest.Builder(RuntimeTaskWorker.class)
                        .setInputData(inputData)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .addTag(WorkerTag)
                        .build();

        WorkManager.getInstance(this.context)
                .enqueueUniqueWork(taskId, ExistingWorkPolicy.REPLACE, work);
    }

    /// ----------- Proxy Tasks -----------------------///

    private void notifyTaskCancelAndCleanup(String taskId)
    {
        BackgroundProcessingTaskDetails userTaskDetails = ProxyTaskDetailsCache.getDetails(taskId);
        // The entry is removed only when a listener is present. Removing it before the work is
        // cancelled means ProxyTaskWorker.onStopped finds no entry and does not also send
        // onExpiry.
        if(userTaskDetails != null && userTaskDetails.listener != null)
        {
            userTaskDetails.listener.onCancel();
            ProxyTaskDetailsCache.remove(taskId);
        }
    }

    public void cancelAllTasks()
    {
        // This path skips notifyTaskCancelAndCleanup, so proxy listeners get onExpiry from
        // ProxyTaskWorker.onStopped instead of onCancel.
        WorkManager.getInstance(this.context).cancelAllWorkByTag(WorkerTag);
    }

    public void cancelTask(String taskId)
    {
        // For a runtime task id there is no proxy entry, so this step does nothing and only the
        // work is cancelled.
        notifyTaskCancelAndCleanup(taskId);
        WorkManager.getInstance(this.context).cancelUniqueWork(taskId);
    }

    public void queueProxyTask(String taskId, IBackgroundProcessingListener listener)
    {
        Logger.debug("queueProxyTask with Id: " + taskId);
        // Proxy tasks always capture the calling thread's looper, since ProxyTaskWorker builds a
        // Handler on it to deliver listener calls.
        BackgroundProcessingTaskDetails details = new BackgroundProcessingTaskDetails(Looper.myLooper(), listener);
        ProxyTaskDetailsCache.add(taskId, details);

        Data inputData = new Data.Builder()
                .putString(ProxyTaskWorker.TASK_ID, taskId)
                .build();
        OneTimeWorkRequest work =
                new OneTimeWorkRequest.Builder(ProxyTaskWorker.class)
                        .setInputData(inputData)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .addTag(WorkerTag)
                        .build();

        // With KEEP, a request under an id that already has pending or running work is dropped and
        // the existing work keeps going.
        WorkManager.getInstance(this.context)
                .enqueueUniqueWork(taskId, ExistingWorkPolicy.KEEP, work);
    }
}
