/*
 * Blocks the calling thread until a vCenter task tracked by VimTaskMonitor finishes, turning its
 * callbacks into a return value. awaitSuccess registers an AwaitSuccessUpdateHandler under a key
 * of connection settings and task reference, then waits on it. The monitor's callbacks record a
 * result or an error, set the completion flag and wake the waiter. The overloads only fill in
 * no-op progress handlers or a null keep-alive before reaching the five-argument version.
 */
package com.vmware.h4.replicator.util;

import com.vmware.h4.replicator.monitoring.vc.task.VimTaskMonitor;
import com.vmware.h4.replicator.vc.monitoring.EntityInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MonitorBackedTaskHelper {

    @Autowired
    protected VimTaskMonitor vimTaskMonitor;

    public Object awaitSuccess(ManagedObjectReference taskRef,
                               VlsiSettings vcSettings,
                               Consumer<Exception> errorHandler) throws InterruptedException {
        return awaitSuccess(taskRef, vcSettings, errorHandler, (i) -> {});
    }

    /**
     * Register a vc task handler for a timeout handling operation.  When the timeout is reached,
     * the optional `vcTaskKeepAlive` callback will be called indicating that the timeout should be pushed forwards.
     *
     * @param taskRef vc task reference to be handled
     * @param vcSettings vc connection info to register
     * @param errorHandler Consumer called if the task fails.
     * @param vcTaskKeepAlive Runnable callback called any time the timeout is reached to push the timeout forwards
     * @return vc task result
     * @throws InterruptedException
     */
    public Object awaitSuccess(ManagedObjectReference taskRef,
                               VlsiSettings vcSettings,
                               Consumer<Exception> errorHandler,
                               Runnable vcTaskKeepAlive) throws InterruptedException {
        return awaitSuccess(taskRef, vcSettings, errorHandler, (i) -> {}, vcTaskKeepAlive);
    }

    public Object awaitSuccess(ManagedObjectReference taskRef,
                               VlsiSettings vcSettings,
                               Consumer<Exception> errorHandler,
                               Consumer<Integer> progressHandler) throws InterruptedException {
        return awaitSuccess(taskRef, vcSettings, errorHandler, progressHandler, null);
    }

    public Object awaitSuccess(ManagedObjectReference taskRef,
                               VlsiSettings vcSettings,
                               Consumer<Exception> errorHandler,
                               Consumer<Integer> progressHandler,
                               Runnable keepAliveHandler) throws InterruptedException {

        // The handler is registered before await, since await returns only after one of the
        // monitor's completion callbacks has run on it.
        final AwaitSuccessUpdateHandler handler = new AwaitSuccessUpdateHandler(taskRef, progressHandler, keepAliveHandler);
        vimTaskMonitor.register(new EntityInfo.EntityKey(vcSettings, taskRef), handler);

        Object result = handler.await();

        // The error handler runs only when the task failed or timed out; a task that completes
        // with a null result and no error returns null without calling it.
        if (result == null && handler.getError() != null) {
            errorHandler.accept(handler.getError());
        }

        return result;
    }

    /**
     * Shared between the monitor's callback thread and the waiting thread: complete is the flag
     * await polls, and monitor is the object it waits on and the callbacks notify.
     */
    protected static class AwaitSuccessUpdateHandler implements VimTaskMonitor.TaskUpdateHandler {
        private ManagedObjectReference taskRef;
        private Consumer<Integer> onUpdate;
        private Runnable keepAlive;
        private Object result;
        private Exception error;
        private AtomicBoolean complete = new AtomicBoolean(false);
        private final Object monitor = new Object();

        public AwaitSuccessUpdateHandler(ManagedObjectReference taskRef, Consumer<Integer> onUpdate) {
            this(taskRef, onUpdate, null);
        }

        public AwaitSuccessUpdateHandler(ManagedObjectReference taskRef, Consumer<Integer> onUpdate, Runnable keepAlive) {
            this.taskRef = taskRef;
            this.onUpdate = onUpdate;
            this.keepAlive = keepAlive;
        }

        @Override
        public void keepAlive() {
            // With no keep-alive callback, a keep-alive from the monitor does nothing here.
            if (this.keepAlive != null) {
                this.keepAlive.run();
            }
        }

        @Override
        public void taskComplete(Object result) {
            // The result is stored before the flag is set, so await, which reads result only after
            // seeing complete, returns it.
            this.result = result;
            this.complete.set(true);
            resume();
        }

        @Override
        public void taskProgress(int progress) {
            this.onUpdate.accept(progress);
        }

        @Override
        public void taskFailed(Exception cause) {
            this.error = cause;
            this.complete.set(true);
            resume();
        }

        @Override
        public void taskTimeout() {
            // A timeout is treated as a failure: await returns null and the caller's error handler
            // receives this exception.
            this.error = new RuntimeException("Vc task timed out: " +  taskRef);
            this.complete.set(true);
            resume();
        }

        /**
         * Loops on the flag rather than relying on a single wakeup; each block waits at most 100
         * ms, so a notify that arrives before the wait starts delays the return by at most that
         * long.
         */
        public Object await() throws InterruptedException {
            while (!this.complete.get()) {
                block();
            }

            // A recorded error takes precedence over any result, giving null.
            return this.error != null ? null : this.result;
        }

        private void block() throws InterruptedException {
            synchronized (monitor) {
                monitor.wait(100);
            }
        }

        private void resume() {
            synchronized (monitor) {
                monitor.notifyAll();
            }
        }

        public Exception getError() {
            return this.error;
        }
    }
}
