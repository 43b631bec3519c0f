/*
 * Defines the manager's named thread pools as Spring beans, most of them sized by properties.
 * Every pool is wrapped in an MDC-wrapping executor. Scheduled pools come from mkScheduler; plain
 * pools use fixed-size executors, except eventExecutor, which has a bounded queue. Each pool owns
 * its own counter, so thread names run prefix-1, prefix-2 and so on, independently per pool. Two
 * lists of thread-configurer classes are exposed for other code. They differ only in the MDC
 * configurer: FORK_THREAD_CONFIGURERS uses ModifyingMDCThreadConfigurer where THREAD_CONFIGURERS
 * uses MDCThreadConfigurer.
 */
package com.vmware.h4.manager.config;

import com.vmware.h4.common.mdc.MDCWrappingExecutorService;
import com.vmware.h4.common.mdc.MDCWrappingScheduledExecutorService;
import com.vmware.h4.common.thread.MDCThreadConfigurer;
import com.vmware.h4.common.thread.ModifyingMDCThreadConfigurer;
import com.vmware.h4.common.thread.SpringSecurityConfigurer;
import com.vmware.h4.jobengine.ThreadConfigurer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ThreadConfig {

	public static final List<Class<? extends ThreadConfigurer<?>>> THREAD_CONFIGURERS =
	  Arrays.asList(SpringSecurityConfigurer.class, MDCThreadConfigurer.class);

	public static final List<Class<? extends ThreadConfigurer<?>>> FORK_THREAD_CONFIGURERS =
	  Arrays.asList(SpringSecurityConfigurer.class, ModifyingMDCThreadConfigurer.class);

	@Bean
	public ScheduledExecutorService h4Scheduler(
	  @Value("${h4.scheduler.thread.count:3}") int threadCount
	) {
		return mkScheduler("h4-scheduler-", threadCount);
	}

	@Bean
	public ScheduledExecutorService healthCheckScheduler(
	  @Value("${health.scheduler.thread.count:5}")
	  int threadCount
	) {
		return mkScheduler("health-check-", threadCount);
	}

	@Bean
	public ScheduledExecutorService taskPollScheduler(
	  @Value("${task.poll.scheduler.thread.count:5}")
	  int threadCount
	) {
		return mkScheduler("task-poller-", threadCount);
	}

	@Bean
	public ScheduledExecutorService syncManagerPool(
	  @Value("${sync.scheduler.thread.count:5}")
	  int threadCount
	) {
		return mkScheduler("sync-", threadCount);
	}

	@Bean
	public ScheduledExecutorService dmInitialSyncScheduler(
	  @Value("${dm.sync.scheduler.thread.count:3}")
	  int threadCount
	) {
		return mkScheduler("dm-sync-", threadCount);
	}

	/**
	 * A single thread, so scheduled tasks never run at the same time and a long task delays the
	 * ones behind it; umScheduler below works the same way.
	 */
	@Bean
	public ScheduledExecutorService rrdbScheduler() {
		return mkScheduler("rrdb-", 1);
	}

	@Bean
	public ScheduledExecutorService umScheduler() {
		return mkScheduler("um-", 1);
	}

	/**
	 * Fixed at 100 threads with no property to tune it; subclasses can change it by overriding
	 * mkJobThreadPool.
	 */
	@Bean
	public ExecutorService jobThreadPool() {
		return mkJobThreadPool();
	}

	/**
	 * newFixedThreadPool has an unbounded queue, so excess reconnect tasks wait rather than being
	 * rejected. A thread count of zero or less throws IllegalArgumentException at startup.
	 */
	@Bean
	public ExecutorService offlineRtrReconnectPool(
	  @Value("${offline.replicator.reconnect.thread.count:4}")
	  int threadCount
	) {
		AtomicLong counter = new AtomicLong(0);
		return new MDCWrappingExecutorService(
		  Executors.newFixedThreadPool(
		    threadCount, r -> new Thread(r, "offline-rtr-" + counter.incrementAndGet())
		  )
		);
	}

	@Bean
	public ExecutorService offlinePeerReconnectPool(
	  @Value("${offline.peer.reconnect.thread.count:4}")
	  int threadCount
	) {
		AtomicLong counter = new AtomicLong(0);
		return new MDCWrappingExecutorService(
		  Executors.newFixedThreadPool(
		    threadCount, r -> new Thread(r, "offline-peer-" + counter.incrementAndGet())
		  )
		);
	}

	@Bean
	public ScheduledExecutorService backupScheduler(
	  @Value("${backup.scheduler.thread.count:1}")
	  int threadCount
	) {
		return mkScheduler("backup-scheduler-", threadCount);
	}

	/**
	 * Core and maximum size are equal, so the pool stays fixed and the zero keep-alive has no
	 * effect. With the bounded queue of 5000 by default, a submission made when all threads are
	 * busy and the queue is full is rejected with RejectedExecutionException, the
	 * ThreadPoolExecutor default policy. A queue size of zero or less fails at startup.
	 */
	@Bean
	public ExecutorService eventExecutor(
	  @Value("${event.executor.thread.count:3}")
	  int threadCount,
	  @Value("${event.executor.queue.size:5000}")
	  int queueSize
	) {
		AtomicLong counter = new AtomicLong(0);
		return new MDCWrappingExecutorService(
		  new ThreadPoolExecutor(
		    threadCount,
		    threadCount,
		    0L,
		    TimeUnit.MILLISECONDS,
		    new LinkedBlockingQueue<>(queueSize),
		    r -> new Thread(r, "event-executor-" + counter.incrementAndGet())
		  )
		);
	}

	@Bean
	public ScheduledExecutorService eventScheduler(
	  @Value("${event.scheduler.thread.count:1}")
	  int threadCount
	) {
		return mkScheduler("event-scheduler-", threadCount);
	}

	@Bean
	public ScheduledExecutorService jobScheduler(
	  @Value("${job.scheduler.thread.count:1}")
	  int threadCount
	) {
		return mkScheduler("job-scheduler-", threadCount);
	}

	@Bean
	public ExecutorService parallelReplicatorPool(
	  @Value("${parallel.replicator.count:4}")
		int threadCount
	) {
		AtomicLong counter = new AtomicLong(0);
		return new MDCWrappingExecutorService(
		  Executors.newFixedThreadPool(
		    threadCount, r -> new Thread(r, "parallel-replicator-call-" + counter.incrementAndGet())
		  )
		);
	}

	/**
	 * The counter is captured by the thread factory lambda, so names continue job-1, job-2 and so
	 * on for the life of the pool.
	 */
	protected ExecutorService mkJobThreadPool() {
		AtomicLong counter = new AtomicLong(0);
		return new MDCWrappingExecutorService(
		  Executors.newFixedThreadPool(
		    100, r -> new Thread(r, "job-" + counter.incrementAndGet())
		  )
		);
	}

	/**
	 * The core pool size sets how many tasks can run at once; queued scheduled tasks beyond that
	 * wait. A prefix of "health-check-" gives threads named health-check-1 up to health-check-5 at
	 * the default size.
	 */
	protected ScheduledExecutorService mkScheduler(String prefix, int corePoolSize) {
		AtomicLong counter = new AtomicLong(0);
		return new MDCWrappingScheduledExecutorService(
		  Executors.newScheduledThreadPool(
		    corePoolSize, r -> new Thread(r, prefix + counter.incrementAndGet())
		  )
		);
	}

}
