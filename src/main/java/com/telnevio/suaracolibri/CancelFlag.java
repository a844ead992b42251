package com.telnevio.suaracolibri;

/**
 * Set once from any thread; the worker reads it between steps.
 */
public class CancelFlag implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
