/*
 * Static logging facade that writes to Android's Log under one tag and passes error reports to up
 * to two optional listeners. Debug and warning output, including batch and event summaries,
 * appears only after setEnabled(true), because the shared flag starts false. The error and
 * configError methods log every time. Every error, configError and report call goes through
 * notifyError, which calls the error listener first and then the diagnostics listener.
 */
package com.elronix.sdk.utils;

import android.util.Log;

import com.elronix.sdk.models.GameEvent;

import java.util.List;

public class MetricLogger {
    private static final String TAG = "ElroNix";
    private static boolean isEnabled = false; // Default to disabled

    /**
     * Volatile, so a listener set on one thread is visible to notifyError running on another; null
     * means no listener.
     */
    private static volatile ErrorListener errorListener;
    private static volatile ErrorListener diagnosticsListener;

    public interface ErrorListener {
        void onError(String category, String message, Throwable throwable);
    }

    public static void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public static boolean isEnabled() {
        return isEnabled;
    }

    public static void log(String message) {
        if (!isEnabled) return;
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        if (!isEnabled) return;
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message); // Errors always show
        notifyError("SDK_ERROR", message, null);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable); // Errors always show
        notifyError("SDK_ERROR", message, throwable);
    }

    private static void notifyError(String category, String message, Throwable throwable) {
        // Copied to a local once, so a concurrent setErrorListener(null) between the check and the
        // call cannot cause a NullPointerException.
        ErrorListener listener = errorListener;
        if (listener != null) {
            // Catching any Throwable keeps a failing listener from reaching the caller and still
            // lets the diagnostics listener run.
            try {
                listener.onError(category, message, throwable);
            } catch (Throwable listenerError) {
                Log.e(TAG, "ElroNix error listener threw an exception", listenerError);
            }
        }

        ErrorListener diagnosticsReceiver = diagnosticsListener;
        if (diagnosticsReceiver != null) {
            try {
                diagnosticsReceiver.onError(category, message, throwable);
            } catch (Throwable listenerError) {
                Log.e(TAG, "ElroNix diagnostics listener failed", listenerError);
            }
        }
    }

    public static void error(String category, String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
        notifyError(category, message, throwable);
    }

    /**
     * Notifies listeners only: nothing is written to the log, whatever isEnabled says.
     */
    public static void report(String category, String message) {
        notifyError(category, message, null);
    }

    public static void report(String category, String message, Throwable throwable) {
        notifyError(category, message, throwable);
    }

    public static void configError(String message) {
        Log.e(TAG, message); // Errors always show
        notifyError("CONFIG_ERROR", message, null);
    }

    public static void logBatch(List<GameEvent> batch, String direction) {
        if (!isEnabled) return;
        // For example, direction "sent" with a three-event batch logs "sent 3 events".
        Log.d(TAG, direction + " " + batch.size() + " events");
    }

    public static void logEvent(GameEvent event, String status) {
        if (!isEnabled) return;
        Log.d(TAG, status + " Event: " + event.event_type + " id=" + event.event_id + " user=" + event.user_id);
    }

    public static void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public static void setDiagnosticsListener(ErrorListener listener) {
        diagnosticsListener = listener;
    }
}
