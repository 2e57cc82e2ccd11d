package com.mivorio.dev628627.app649760;

/**
 * What an in-app message tells about itself; no message calls it yet.
 */
public interface MessageCallback {
}
