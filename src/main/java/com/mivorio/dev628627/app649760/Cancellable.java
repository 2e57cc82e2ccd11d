package com.mivorio.dev628627.app649760;

/**
 * Something that can be cancelled.
 */
public interface Cancellable {
    /**
     * Attempts to cancel this component.
     *
     * @param interruptIfRunning Attempt to interrupt the component if it is already running
     *
     * @return True if successfully cancelled, false if not
     */
    boolean cancel(boolean interruptIfRunning);
}
