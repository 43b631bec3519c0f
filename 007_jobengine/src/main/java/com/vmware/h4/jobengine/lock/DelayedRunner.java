/*
 * Runs a lock handler, told whether the lock was granted.
 */
package com.vmware.h4.jobengine.lock;

public interface DelayedRunner {
    void run(boolean locked, Runnable handler);
}
