// Stand-in for Google Play services' PendingResult (not served on any registry here).
package com.google.android.gms.common.api;

import java.util.concurrent.Callable;

/** A result worked out when await() is called, on the caller's (background) thread. */
public class PendingResult<R> {
    private final Callable<R> work;
    private volatile boolean cancelled;

    public PendingResult(Callable<R> work) {
        this.work = work;
    }

    public R await() {
        if (cancelled) {
            throw new IllegalStateException("Result was cancelled");
        }
        try {
            return work.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
