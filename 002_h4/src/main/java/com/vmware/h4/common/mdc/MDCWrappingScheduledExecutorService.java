package com.vmware.h4.common.mdc;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A scheduler that runs each task with the MDC log context of the thread that scheduled it; a
 * periodic task gets that context anew on every run.
 */
public class MDCWrappingScheduledExecutorService extends MDCWrappingExecutorService
      implements ScheduledExecutorService {
   protected final ScheduledExecutorService scheduler;

   public MDCWrappingScheduledExecutorService(ScheduledExecutorService delegate) {
      super(delegate);
      this.scheduler = delegate;
   }

   @Override
   public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
      return scheduler.schedule(wrap(command), delay, unit);
   }

   @Override
   public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
      return scheduler.schedule(wrap(callable), delay, unit);
   }

   @Override
   public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
      return scheduler.scheduleAtFixedRate(wrap(command), initialDelay, period, unit);
   }

   @Override
   public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
      return scheduler.scheduleWithFixedDelay(wrap(command), initialDelay, delay, unit);
   }
}
