/*
 * Callbacks for a proxy task's start, cancellation and expiry.
 */
package com.priterex.essentialkit.taskservices;

public interface IBackgroundProcessingListener
{
    void onBegin();

    void onCancel();

    void onExpiry();
}
