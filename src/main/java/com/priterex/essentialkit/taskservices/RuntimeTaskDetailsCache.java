/*
 * Process-wide static map from task ID to runtime task details; each single call is synchronized
 * on the map. Adding under an existing ID replaces the earlier entry, an unknown ID looks up as
 * null, and entries stay until removeTask.
 */
package com.priterex.essentialkit.taskservices;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * In-process details of queued runtime tasks, keyed by task ID.
 */
public class RuntimeTaskDetailsCache
{
    private static final Map<String, RuntimeTaskDetails> tasks = Collections.synchronizedMap(new HashMap<String, RuntimeTaskDetails>());

    public static void AddTask(String taskId, RuntimeTaskDetails details)
    {
        tasks.put(taskId, details);
    }

    public static RuntimeTaskDetails getTaskDetails(String taskId)
    {
        return tasks.get(taskId);
    }

    public static void removeTask(String taskId)
    {
        tasks.remove(taskId);
    }
}
