/*
 * A bounded FIFO buffer of game events shared between threads: producers call enqueue, and a
 * consumer drains everything at once with dequeueAll, all under one lock.
 */
package com.elronix.sdk.services;

import com.elronix.sdk.models.GameEvent;
import com.elronix.sdk.utils.MetricLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EventQueue {
    private final Queue<GameEvent> queue = new LinkedList<>();
    private final Object lock = new Object();
    private final int maxCapacity;

    public EventQueue(int maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    public void enqueue(GameEvent event) {
        synchronized (lock) {
            // When the queue is full the oldest event is discarded to make room, so with capacity
            // 3 the fourth enqueue evicts the first.
            if (queue.size() >= maxCapacity) {
                GameEvent dropped = queue.poll();
                MetricLogger.warn("Event queue full (" + maxCapacity + "), dropped oldest event: "
                        + (dropped != null ? dropped.event_type + "/" + dropped.event_id : "unknown"));
            }
            queue.add(event);
        }
    }

    public List<GameEvent> dequeueAll() {
        synchronized (lock) {
            // Copying and clearing under the same lock hands each event to exactly one drain.
            List<GameEvent> list = new ArrayList<>(queue);
            queue.clear();
            return list;
        }
    }

    public void clear() {
        synchronized (lock) {
            queue.clear();
        }
    }

    public int size() {
        synchronized (lock) {
            return queue.size();
        }
    }
}
