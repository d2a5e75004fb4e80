/*
 * Polled completion check; the example host passes done::get.
 */
package com.priterex.essentialkit.taskservices;

public interface IRunningTask
{
    boolean isCompleted();
}
