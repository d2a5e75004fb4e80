/*
 * Executor that runs each command by posting it to a Handler, so commands run on that Handler's
 * Looper thread in post order.
 */
package com.unity3d.player.a;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class D implements Executor {

    public final Handler b;

    public D(Handler handler) {
        this.b = handler;
    }

    @Override
    public final void execute(Runnable command) {
        // post returns false once the Looper is quitting, and the task is then reported as
        // rejected rather than silently dropped.
        if (!b.post(command)) {
            throw new RejectedExecutionException(b + " is shutting down");
        }
    }
}
