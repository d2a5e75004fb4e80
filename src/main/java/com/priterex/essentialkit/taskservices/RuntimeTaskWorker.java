package com.priterex.essentialkit.taskservices;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.priterex.essentialkit.utilities.Logger;

/**
 * Holds a WorkManager slot until a task cached in this process reports completion.
 */
public class RuntimeTaskWorker extends Worker
{
    public static final String TASK_ID = "TASK_ID";

    private boolean taskFailed = false;
    public RuntimeTaskWorker(@NonNull Context context,
                      @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        String taskId = null;
        // Reset at the start of every run.
        taskFailed = false;
        Data inputData = this.getInputData();
        if(inputData != null)
        {
            taskId = inputData.getString(TASK_ID);
        }

        RuntimeTaskDetails details = null;
        if (taskId != null) {
            details = RuntimeTaskDetailsCache.getTaskDetails(taskId);
        }

        // The cache lives only in memory. After a process restart, WorkManager can rerun the work
        // with no entry to find.
        if(details == null)
        {
            Logger.error("This is a runtime task and no details exist for the taskId: " + taskId + ". This can mean the runtime is not available anymore to execute this task as it requires runtime.");
            return Result.failure();
        }

        // Wait for the task to complete, or for WorkManager to stop the work.
        while(!details.task.isCompleted() && !isStopped())
        {
            // Polls every 10 ms.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e)
            {

            }
        }
        // The entry is dropped only after completion. Stopped work keeps it, so a rerun that
        // WorkManager schedules still finds the task.
        if(isStopped())
        {
            return Result.failure();
        }
        RuntimeTaskDetailsCache.removeTask(taskId);
        if(taskFailed)
        {
            return Result.failure();
        }

        return Result.success();
    }
}
