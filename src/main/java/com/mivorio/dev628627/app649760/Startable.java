package com.mivorio.dev628627.app649760;

/**
 * Component that can be started and asked whether it is running.
 */
public interface Startable {

    /**
     * Starts the component.
     */
    void start();

    /**
     * @return true if the component is running, false if not
     */
    boolean isRunning();
}
