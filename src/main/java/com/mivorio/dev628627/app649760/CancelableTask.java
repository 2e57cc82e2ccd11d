package com.mivorio.dev628627.app649760;

/**
 * A cancelable task.
 */
public interface CancelableTask extends Cancellable {
}
