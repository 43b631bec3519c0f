/*
 * ExecutorService decorator that runs each task with the MDC log context of the thread that
 * submitted it. The context is captured at submit time and installed on the pool thread before the
 * task runs inside MDCRunnableWrapper or MDCCallableWrapper. Every task-taking method wraps its
 * tasks and forwards them to the delegate. The shutdown and termination methods forward unchanged.
 * The wrap helpers are protected and static so subclasses capture context at the same point, the
 * call that hands the task over, not when it later runs.
 */
package com.vmware.h4.common.mdc;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.MDC;

/**
 * An executor that runs each task with the MDC log context of the thread that submitted it. Like
 * MDCRunnableWrapper, a task without an operationID gets a fresh one, and the pool thread's MDC is
 * cleared after the task.
 */
public class MDCWrappingExecutorService implements ExecutorService {
   protected final ExecutorService delegate;

   public MDCWrappingExecutorService(ExecutorService delegate) {
      this.delegate = delegate;
   }

   protected static Runnable wrap(Runnable task) {
      // Captured now, on the submitting thread. Reading MDC inside the lambda would read the pool
      // thread's context instead.
      final Map<String, String> context = MDC.getCopyOfContextMap();
      // Created at submit time but run only after the captured map is installed. Its own context
      // handling therefore starts from the submitter's entries.
      final MDCRunnableWrapper wrapped = new MDCRunnableWrapper(task);
      return () -> {
         // A null copy means the submitter had no MDC entries, and the pool thread's current map
         // is then left as it is.
         if (context != null) {
            MDC.setContextMap(context);
         }
         wrapped.run();
      };
   }

   /**
    * Same capture-then-install order as the Runnable version. The callable's result and any
    * exception pass straight through.
    */
   protected static <T> Callable<T> wrap(Callable<T> task) {
      final Map<String, String> context = MDC.getCopyOfContextMap();
      final MDCCallableWrapper<T> wrapped = new MDCCallableWrapper<>(task);
      return () -> {
         if (context != null) {
            MDC.setContextMap(context);
         }
         return wrapped.call();
      };
   }

   protected static <T> List<Callable<T>> wrapAll(Collection<? extends Callable<T>> tasks) {
      // Each callable is wrapped on the calling thread, so every task in one batch shares the
      // context current at this call.
      return tasks.stream().map(MDCWrappingExecutorService::wrap).collect(Collectors.toList());
   }

   @Override
   public void execute(Runnable command) {
      delegate.execute(wrap(command));
   }

   @Override
   public Future<?> submit(Runnable task) {
      return delegate.submit(wrap(task));
   }

   @Override
   public <T> Future<T> submit(Runnable task, T result) {
      // Only the runnable is wrapped. The result value is handed to the delegate untouched.
      return delegate.submit(wrap(task), result);
   }

   @Override
   public <T> Future<T> submit(Callable<T> task) {
      return delegate.submit(wrap(task));
   }

   @Override
   public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
      // The returned futures are the delegate's, in the order of the wrapped list, which keeps the
      // order of the tasks given.
      return delegate.invokeAll(wrapAll(tasks));
   }

   @Override
   public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
         throws InterruptedException {
      return delegate.invokeAll(wrapAll(tasks), timeout, unit);
   }

   @Override
   public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
      return delegate.invokeAny(wrapAll(tasks));
   }

   @Override
   public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
         throws InterruptedException, ExecutionException, TimeoutException {
      return delegate.invokeAny(wrapAll(tasks), timeout, unit);
   }

   @Override
   public void shutdown() {
      delegate.shutdown();
   }

   @Override
   public List<Runnable> shutdownNow() {
      // The runnables returned are the tasks as the delegate queued them, which are the wrapped
      // forms, not the objects callers passed in.
      return delegate.shutdownNow();
   }

   @Override
   public boolean isShutdown() {
      return delegate.isShutdown();
   }

   @Override
   public boolean isTerminated() {
      return delegate.isTerminated();
   }

   @Override
   public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
      return delegate.awaitTermination(timeout, unit);
   }
}
