/*
 * Runs the job engine against an in-memory task repository and checks how tasks end: a job is
 * submitted through execute, the engine runs it on threads drawn from a cached pool, and the test
 * polls the repository until the task is completed before checking its state, result, error or
 * user. Two tests force races on purpose. One holds both child jobs at a barrier while they add
 * warnings to their parent, then counts how often the completion callback ran. The other starts a
 * second throttler completion on another thread while a postponed job is still being submitted.
 * The pool is shut down after each test.
 */
package com.vmware.h4.jobengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JobEngineTest {

    /** Keeps the tasks in memory, as the services' repositories keep them in their databases. */
    static class MemoryTaskRepository implements TaskRepository<Object> {
        /**
         * Concurrent, because engine threads write tasks while the test thread polls them.
         */
        final Map<UUID, Task<Object>> tasks = new ConcurrentHashMap<>();

        Task<Object> update(UUID id, UnaryOperator<Task<Object>> change) {
            // compute runs the change atomically for one id, so progress, warning and completion
            // updates racing on the same task are applied one after another instead of overwriting
            // each other.
            return tasks.compute(id, (k, task) -> change.apply(task));
        }

        public Task<Object> create(String user, WorkflowInfo workflowInfo) {
            Task<Object> task = new Task<>(user, workflowInfo);
            // Stored under the task's own id, which every later lookup and update uses.
            tasks.put(task.id, task);
            return task;
        }
        public void progress(String user, UUID id, int progress) { update(id, t -> t.withProgress(progress)); }
        public void markAsRunning(String user, UUID id) { update(id, t -> t.withState(Task.State.RUNNING)); }
        public Task<Object> complete(String user, UUID id, Object result) { return update(id, t -> t.complete(result)); }
        public Task<Object> fail(String user, UUID id, Exception error) { return update(id, t -> t.fail(error)); }
        public Task<Object> find(String user, UUID id) { return tasks.get(id); }
        /**
         * The isAlreadyStarted flag and the user are ignored; any caller sees every task.
         */
        public Task<Object> find(String user, boolean isAlreadyStarted, UUID id) { return tasks.get(id); }
        public List<Task<?>> bulkFind(String user, List<UUID> ids) { return findAll(ids); }
        public List<Task<?>> findAll(String user, boolean isAlreadyStarted) { return new ArrayList<>(tasks.values()); }
        /**
         * Keeps the order of ids, and an unknown id adds null at its place rather than being
         * skipped.
         */
        public List<Task<?>> findAll(List<UUID> ids) {
            List<Task<?>> found = new ArrayList<>();
            ids.forEach(id -> found.add(tasks.get(id)));
            return found;
        }
        public void delete(String user, UUID id) { tasks.remove(id); }
        public void touch(String user, UUID id) { update(id, Task::touch); }
        public Task<Object> addWarning(String user, UUID id, TaskWarning warning) { return update(id, t -> t.addWarning(warning)); }
    }

    /**
     * JUnit creates a new instance for each test, so each test gets its own repository, pool and
     * engine.
     */
    final MemoryTaskRepository repo = new MemoryTaskRepository();
    final ExecutorService parent = Executors.newCachedThreadPool();
    final JobEngine engine = new JobEngine(repo, 2, parent, Collections.emptyList(), Collections.emptyList(),
            Collections.emptyList());

    @AfterEach
    void stop() {
        // shutdownNow interrupts threads still running jobs, so they cannot leak into the next
        // test.
        parent.shutdownNow();
    }

    /**
     * Polls every 20 ms for up to 10 seconds, about 500 checks; the task is returned even if still
     * running, so a stuck job fails the state assertion instead of hanging the build.
     */
    Task<?> waitForEnd(UUID id) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        while (!repo.find("alice", id).isCompleted() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return repo.find("alice", id);
    }

    @Test
    void jobRunsToSucceededWithItsResult() throws Exception {
        // Returns the task at once while the job runs on another thread, hence the wait below.
        Task<Object> task = engine.execute("alice", execution -> {
            execution.onProgress(50);
            return "done";
        });

        Task<?> ended = waitForEnd(task.id);
        assertEquals(Task.State.SUCCEEDED, ended.state);
        assertEquals("done", ended.getResult());
        assertEquals("alice", ended.user);
    }

    @Test
    void failingJobEndsFailedWithItsError() throws Exception {
        IllegalStateException error = new IllegalStateException("broken");
        Task<Object> task = engine.execute("alice", execution -> {
            throw error;
        });

        Task<?> ended = waitForEnd(task.id);
        assertEquals(Task.State.FAILED, ended.state);
        // assertSame shows the stored error is the very instance the job threw, not a copy or
        // wrapper.
        assertSame(error, ended.getError());
    }

    @Test
    void childJobsEndingTogetherResumeTheParentOnce() throws Exception {
        // Each child ends with a warning, which the parent takes on while both children end at once.
        AtomicReference<UUID> parentId = new AtomicReference<>();
        // Two parties: the first child to warn the parent waits until the second also arrives, so
        // both updates hit the parent at the same moment; after 5 seconds a lone child goes on.
        CyclicBarrier together = new CyclicBarrier(2);
        MemoryTaskRepository tasks = new MemoryTaskRepository() {
            @Override
            public Task<Object> addWarning(String user, UUID id, TaskWarning warning) {
                // Only warnings aimed at the parent are held; warnings on other ids pass straight
                // through.
                if (id.equals(parentId.get())) {
                    try {
                        together.await(5, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        // the other child did not come: go on alone
                    }
                }
                return super.addWarning(user, id, warning);
            }
        };
        JobEngine childEngine = new JobEngine(tasks, 2, parent, Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList());
        Job<Object> child = execution -> {
            execution.onWarning(new IllegalStateException("slow disk"), null);
            return "child done";
        };
        AtomicInteger nextSteps = new AtomicInteger();

        Task<Object> task = childEngine.execute("alice", execution -> {
            // Set before the children start, so the override can recognise the parent's warnings.
            parentId.set(execution.task.id);
            new ChildJobExecutor<Object>(execution, 0, 100, List.of(child, child), null,
                    succeeded -> nextSteps.incrementAndGet(), null).execute("alice", childEngine, null);
            return null;
        });

        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        // Also waits for the engine's pool for alice to terminate, so a second run of the callback
        // would already have happened before the count is read.
        while (!(tasks.find("alice", task.id).isCompleted() && childEngine.pools.get("alice").isTerminated())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(Task.State.SUCCEEDED, tasks.find("alice", task.id).state);
        // Exactly one run of the callback, although two children ended together.
        assertEquals(1, nextSteps.get());
    }

    @Test
    void aJobPostponedWhileTheRunningOneEndsRunsOnceItsBucketIsFree() throws Exception {
        // The running job ends after the second submit gave its slot back, before that job is queued.
        AtomicBoolean racing = new AtomicBoolean(true);
        // A single limit named disk with value 1, which both jobs below ask for.
        WorkflowThrottler throttler = new WorkflowThrottler(List.of(new WorkflowThrottler.Limit("disk", 1)), engine) {
            @Override
            protected <R> void complete(Set<String> buckets, boolean resume) {
                super.complete(buckets, resume);
                // getAndSet lets only the first call with resume false start the extra thread, so
                // the race happens once and the nested call does not repeat it.
                if (!resume && racing.getAndSet(false)) {
                    Thread ending = new Thread(() -> complete(buckets));
                    ending.start();
                    try {
                        // The 500 ms bound stops a blocked completion from hanging the test.
                        ending.join(500);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching the exception cleared.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        Job<Object> job = new Job<>() {
            public Object execute(JobExecution<Object> execution) { return "done"; }
            public Set<String> getThrottlingBuckets() { return Set.of("disk"); }
        };
        // Tasks are created in the repository directly, because the throttler is called here
        // without going through execute.
        Task<Object> running = repo.create("alice", WorkflowInfo.UNKNOWN);
        throttler.submit(new JobExecution<>("alice", running, repo, new ArrayList<>(), List.of()), job, null);
        Task<Object> postponed = repo.create("alice", WorkflowInfo.UNKNOWN);
        throttler.submit(new JobExecution<>("alice", postponed, repo, new ArrayList<>(), List.of()), job, null);

        assertEquals(Task.State.SUCCEEDED, waitForEnd(postponed.id).state);
    }

    @Test
    void syncRunReturnsTheFinalTask() {
        // With true the call returns the finished task itself, so no polling is needed.
        Task<Object> ended = engine.execute("alice", true, execution -> 42, null);
        assertEquals(Task.State.SUCCEEDED, ended.state);
        assertEquals(42, ended.getResult());
    }
}
