package com.miveria.util;

/**
 * A scheduled task that can be stopped.
 */
@FunctionalInterface
public interface TaskHandle {

    void cancel();
}
