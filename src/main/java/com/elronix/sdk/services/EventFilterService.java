/*
 * Decides whether an event should be suppressed, using rules that updateRules rebuilds from a
 * string map and that shouldFilter checks, counting each suppressed event.
 */
package com.elronix.sdk.services;

import com.elronix.sdk.utils.MetricLogger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EventFilterService {

    private final Set<String> filteredEventSet = new HashSet<>();
    /**
     * When true, shouldFilter suppresses every event regardless of the name set.
     */
    private boolean filterAll = false;
    private int filteredCount = 0;

    public int getFilteredCount() {
        return filteredCount;
    }

    /**
     * Names match exactly and case-sensitively against the trimmed configured names; a null or
     * empty name always passes unless filterAll is set.
     */
    public boolean shouldFilter(String eventName) {
        if (filterAll) {
            filteredCount++;
            return true;
        }
        if (eventName != null && !eventName.isEmpty() && filteredEventSet.contains(eventName)) {
            filteredCount++;
            return true;
        }
        return false;
    }

    public void updateRules(Map<String, String> filterConfig) {
        // Clearing first makes each call replace the previous rules rather than merge with them,
        // and a null or empty map leaves nothing filtered.
        filteredEventSet.clear();
        filterAll = false;

        if (filterConfig == null || filterConfig.isEmpty()) {
            MetricLogger.log("EventFilter: no filter config, all events pass through");
            return;
        }

        String filterAllValue = filterConfig.get("filter_all");
        if (filterAllValue != null) {
            // Case and surrounding spaces are ignored, so "TRUE " enables it; any other value
            // leaves it off.
            filterAll = filterAllValue.trim().toLowerCase().equals("true");
        }

        String filteredEventsValue = filterConfig.get("filtered_events");
        if (filteredEventsValue != null && !filteredEventsValue.isEmpty()) {
            // For example "level_up, ad_shown,,purchase" yields three names, because empty pieces
            // are skipped after trimming.
            String[] names = filteredEventsValue.split(",");
            for (String name : names) {
                String trimmed = name.trim();
                if (!trimmed.isEmpty()) {
                    filteredEventSet.add(trimmed);
                }
            }
        }

        MetricLogger.log("EventFilter: rules updated, filter_all=" + filterAll
                + ", filtered_events=" + filteredEventSet.size());
    }
}
