package com.telnevio.suaracolibri;

/**
 * A long load or save that another thread may ask to stop.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
