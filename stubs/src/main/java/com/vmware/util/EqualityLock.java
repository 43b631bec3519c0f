// Stand-in for the utility library's EqualityLock: one lock per key, equal keys sharing it.
package com.vmware.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class EqualityLock {

    private final ConcurrentHashMap<Object, ReentrantLock> locks = new ConcurrentHashMap<>();

    public ReentrantLock getLock(Object key) {
        return locks.computeIfAbsent(key, k -> new ReentrantLock());
    }
}
