/*
 * Limits how many jobs run at once per named bucket, and each job counts against every bucket it
 * names. submit builds the thread configurers and calls submitImpl, which raises each bucket's
 * level and then either starts the job through the engine or, if a bucket goes over its limit,
 * undoes its increments and parks the job. complete lowers the levels for a finished job's buckets
 * and then retries every parked job once, in queue order. A limit of zero or less leaves a bucket
 * unbounded. submitImpl and complete share this object's lock.
 */
package com.vmware.h4.jobengine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowThrottler {

    private static final Logger log = LoggerFactory.getLogger(WorkflowThrottler.class);

    protected final JobEngine jobEngine;

    /**
     * Per-bucket count of admitted jobs. Keys are fixed at construction; only the counter values
     * change.
     */
    protected final Map<String, AtomicInteger> currentLevels;

    protected final Map<String, Integer> maxLevels;

    /**
     * Jobs refused for lack of capacity. It is a concurrent queue because touchQueued iterates it
     * without the lock.
     */
    protected final ConcurrentLinkedQueue<PostponedJob> postponed = new ConcurrentLinkedQueue<>();

    protected static class PostponedJob {
        protected final JobExecution<?> execution;
        protected final Job<?> job;
        protected final List<ThreadConfigurer<?>> configurers;

        public PostponedJob(JobExecution<?> execution,
                            Job<?> job,
                            List<ThreadConfigurer<?>> configurers) {
            this.execution = execution;
            this.job = job;
            this.configurers = configurers;
        }
    }

    public WorkflowThrottler(List<Limit> limits, JobEngine jobEngine) {
        this.jobEngine = jobEngine;
        this.currentLevels = mkCurrentLevels(limits);
        this.maxLevels = mkMaxLevels(limits);
    }

    public <R> void submit(JobExecution<R> execution,
                           Job<R> job,
                           List<Class<? extends ThreadConfigurer<?>>> configurerClasses) {
        // A null class list counts as empty. The configurers built here are stored with a
        // postponed job and reused when it is retried.
        List<ThreadConfigurer<?>> configurers =
                ThreadConfigurer.initializeAll(configurerClasses != null ?
                        configurerClasses : Collections.emptyList());
        submitImpl(execution, job, configurers);
    }

    protected synchronized <R> void submitImpl(JobExecution<R> execution,
                                  Job<R> job,
                                  List<ThreadConfigurer<?>> configurers) {
        // Holds only the buckets incremented so far, including the one that overflowed, so a
        // refusal undoes exactly those.
        Set<String> bumpedBuckets = new HashSet<>();
        boolean exceeded = false;
        // Example: buckets A (limit 2, level 2) and B. A rises to 3 and exceeds its limit, the
        // loop stops before touching B, and complete(..., false) returns A to 2.
        for (String bucket : job.getThrottlingBuckets()) {
            Integer maxLevel = maxLevels.get(bucket);
            if (maxLevel == null) {
                throw
                        new RuntimeException(
                                "The job has specified the bucket '" + bucket +
                                        "' for which no concurrency limit has been configured.");
            }
            AtomicInteger currentLevel = currentLevels.get(bucket);
            if (currentLevel == null) {
                throw new RuntimeException("The job has specified an unknown bucket: " + bucket);
            }
            int current = currentLevel.incrementAndGet();
            bumpedBuckets.add(bucket);

            log.trace("Bucket {}, current level {}, max {}, workflow {}",
                    bucket, current, maxLevel, job.getWorkflowInfo());

            // maxLevel of 0 or less skips the check, so that bucket never refuses a job.
            if (maxLevel > 0 && current > maxLevel) {
                log.trace("The bucket '{}' is full, its limit is: {}", bucket, maxLevel);
                exceeded = true;
                break;
            }
        }

        if (exceeded) {
            // resume is false, so undoing the increments does not drain and retry the postponed
            // queue.
            complete(bumpedBuckets, false);
            log.trace("Postponing execution for job: {}", job.getWorkflowInfo());
            postponed.add(new PostponedJob(execution, job, configurers));
        } else {
            log.trace("Scheduling job: {}", job.getWorkflowInfo());
            // On success the increments stay in place; complete(buckets) is what lowers them
            // again.
            execution.markAsRunning();
            jobEngine.resumeQueuedJob(execution, job, configurers);
        }
        log.trace("Concurrency levels after submit(): {}", currentLevels);
    }

    /**
     * Calls touch on each postponed execution without taking the throttler's lock.
     */
    public void touchQueued() {
        for (PostponedJob job : postponed) {
            job.execution.touch();
        }
    }

    public void complete(Set<String> buckets) {
        complete(buckets, true);
    }

    protected synchronized <R> void complete(Set<String> buckets, boolean resume) {
        log.trace("Decrementing buckets {}, resume: {}", buckets, resume);

        for (String bucket : buckets) {
            AtomicInteger currentLevel = currentLevels.get(bucket);
            if (currentLevel == null) {
                log.error("Ignoring unknown bucket: " + bucket);
                continue;
            }
            // A level that drops below zero is only logged, not reset.
            int current = currentLevel.decrementAndGet();
            if (current < 0) {
                log.error("Negative concurrency level for bucket: {}", bucket);
            }
        }

        log.trace("Concurrency levels after complete(): {}", currentLevels);

        if (resume) {
            // The whole queue is drained into a local list first. Jobs that submitImpl postpones
            // again land in the now-empty queue and are not retried a second time in this pass.
            List<PostponedJob> postponedJobs = new ArrayList<>();
            while (true) {
                PostponedJob job = postponed.poll();
                if (job == null) {
                    break;
                }
                postponedJobs.add(job);
            }
            for (PostponedJob job : postponedJobs) {
                // Raw casts are needed because the stored execution and job have wildcard types.
                submitImpl((JobExecution) job.execution, (Job) job.job, job.configurers);
            }
        }
    }

    /**
     * Every configured bucket starts at level 0. If two limits share a bucket name, the later one
     * wins.
     */
    protected Map<String, AtomicInteger> mkCurrentLevels(List<Limit> buckets) {
        Map<String, AtomicInteger> result = new HashMap<>();
        for (Limit limit : buckets) {
            result.put(limit.bucket, new AtomicInteger(0));
        }
        return result;
    }

    /**
     * If two limits share a bucket name, the later limit wins. The map is read-only once built.
     */
    protected Map<String, Integer> mkMaxLevels(List<Limit> limits) {
        Map<String, Integer> result = new HashMap<>();
        for (Limit limit : limits) {
            result.put(limit.bucket, limit.limit);
        }
        return Collections.unmodifiableMap(result);
    }

    public static final class Limit {

        public final String bucket;

        public final int limit;

        public Limit(String bucket, int limit) {
            this.bucket = bucket;
            this.limit = limit;
        }

        @Override
        public String toString() {
            return "Limit{" +
                    "bucket='" + bucket + '\'' +
                    ", limit=" + limit +
                    '}';
        }
    }
}
