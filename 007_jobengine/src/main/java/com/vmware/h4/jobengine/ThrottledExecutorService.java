/*
 * Executor that passes at most maxConcurrency tasks at a time to a parent executor and queues the
 * rest in FIFO order. Each task is wrapped so that, when it ends normally or by exception,
 * onCompleted runs. onCompleted either hands the next queued task to the parent, keeping the
 * running count, or lowers the count and notifies a thread waiting in awaitTermination. All state
 * is read and changed under the instance monitor.
 */
package com.vmware.h4.jobengine;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class ThrottledExecutorService extends AbstractExecutorService {

    protected final int maxConcurrency;
    protected final ExecutorService parentExecutor;
    protected final LinkedList<Runnable> delayedJobs = new LinkedList<>();
    /**
     * Number of slots handed to the parent and not yet released. execute raises it only while it
     * is below maxConcurrency.
     */
    protected int concurrency = 0;
    protected boolean terminated = false;

    public ThrottledExecutorService(int maxConcurrency, ExecutorService parentExecutor) {
        this.maxConcurrency = maxConcurrency;
        this.parentExecutor = parentExecutor;
    }

    @Override
    public synchronized void shutdown() {
        this.terminated = true;
    }

    @Override
    public synchronized List<Runnable> shutdownNow() {
        shutdown();
        // Returns a copy of the queued wrapped tasks without removing them. onCompleted still pops
        // and runs them as slots free up.
        return (List<Runnable>) delayedJobs.clone();
    }

    @Override
    public synchronized boolean isShutdown() {
        return terminated;
    }

    @Override
    public synchronized boolean isTerminated() {
        // True only when no slot is in use. awaitTermination combines this with the shutdown flag.
        return concurrency == 0;
    }

    @Override
    public synchronized boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // Example: a 5 second timeout gives a deadline 5000 ms ahead. Each wake-up, whether from
        // notify in onCompleted or from the timed wait, recomputes the remaining time, and false
        // is returned once it reaches zero.
        long now = System.currentTimeMillis();
        final long deadline = now + unit.toMillis(timeout);
        while(true) {
            final long remainingSleep = deadline - now;
            if(remainingSleep <= 0)
                return false;

            if(terminated && isTerminated())
                return true;

            // wait releases the monitor, so onCompleted can run and call notify meanwhile.
            wait(remainingSleep);
            now = System.currentTimeMillis();
        }
    }

    @Override
    public void execute(Runnable command) {
        final Runnable wrapped = new Runnable() {
            @Override
            public void run() {
                try {
                    // The finally block frees or passes on the slot even if the task throws.
                    command.run();
                } finally {
                    onCompleted();
                }
            }
        };
        // The wrapper is built outside the lock. The admit-or-queue choice and the counter update
        // are made together under it.
        synchronized (this) {
            if(terminated)
                throw new RejectedExecutionException();

            if(concurrency < maxConcurrency) {
                concurrency++;
                parentExecutor.execute(wrapped);
            } else {
                delayedJobs.add(wrapped);
            }
        }
    }

    protected synchronized void onCompleted() {
        if(delayedJobs.isEmpty()) {
            concurrency--;
            notify();
        } else {
            // The freed slot goes straight to the next queued task, so concurrency is left
            // unchanged.
            Runnable wrapped = delayedJobs.pop();
            parentExecutor.execute(wrapped);
        }
    }
}
