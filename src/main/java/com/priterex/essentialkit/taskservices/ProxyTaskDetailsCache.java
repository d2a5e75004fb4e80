package com.priterex.essentialkit.taskservices;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * In-process details of queued proxy tasks, keyed by task ID. A null ID finds nothing.
 */
public class ProxyTaskDetailsCache
{
    private static final Map<String, BackgroundProcessingTaskDetails> tasks = Collections.synchronizedMap(new HashMap<String, BackgroundProcessingTaskDetails>());

    public static void add(String taskId, BackgroundProcessingTaskDetails details)
    {
        tasks.put(taskId, details);
    }

    public static BackgroundProcessingTaskDetails getDetails(String taskId)
    {
        return tasks.get(taskId);
    }

    public static void remove(String taskId)
    {
        tasks.remove(taskId);
    }
}
