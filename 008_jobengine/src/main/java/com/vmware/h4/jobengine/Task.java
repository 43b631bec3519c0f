package com.vmware.h4.jobengine;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Immutable: every field is final, and each with-style method returns a new Task instead of
 * changing this one.
 */
public class Task<R> {

    @ApiModel(description = "Enumeration with the possible states of a Task.")
    public enum State {
        QUEUED, RUNNING, SUCCEEDED, FAILED;
    }

    public final UUID id;
    public final String user;
    public final WorkflowInfo workflowInfo;
    public final int progress;
    public final State state;
    public final long lastUpdated;
    public final long startTime;
    public final long endTime;
    public final boolean isAlreadyStarted;
    public final List<TaskWarning> warnings;

    protected final R result;
    protected final Exception error;

    /**
     * Create an initial task with a random id.
     * Initial tasks always have RUNNING state and progress value of 0.
     */
    public Task(String user, WorkflowInfo workflowInfo){
        long now = System.currentTimeMillis();
        this.id = UUID.randomUUID();
        this.user = user;
        this.workflowInfo = workflowInfo;
        this.progress = 0;
        this.state = State.RUNNING;
        this.lastUpdated = now;
        this.startTime = now;
        // -1 means no end time has been recorded.
        this.endTime = -1;
        this.isAlreadyStarted = false;
        // Collections.emptyList() cannot be modified, which is why addWarning builds a fresh list
        // instead of adding in place.
        this.warnings = Collections.emptyList();
        this.result = null;
        this.error = null;
    }

    public Task(UUID id, String user, WorkflowInfo workflowInfo, int progress, State state, long lastUpdated,
                 long startTime, long endTime, R result, Exception error, List<TaskWarning> warnings) {
        // Tasks built through this constructor always get isAlreadyStarted false.
        this(id, user, workflowInfo, progress, state, lastUpdated, startTime, endTime,
                false, result, error, warnings);
    }

    public Task(UUID id, String user, WorkflowInfo workflowInfo, int progress, State state, long lastUpdated,
                long startTime, long endTime, boolean isAlreadyStarted, R result, Exception error,
                List<TaskWarning> warnings) {
        this.id = id;
        this.user = user;
        this.workflowInfo = workflowInfo;
        this.progress = progress;
        this.state = state;
        this.lastUpdated = lastUpdated;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isAlreadyStarted = isAlreadyStarted;
        this.result = result;
        this.error = error;
        // A null list becomes empty so warnings is never null. A non-null list is stored as given,
        // without a copy.
        this.warnings = (warnings == null) ? Collections.emptyList() : warnings;
    }

    public R getResult() {
        // A SUCCEEDED task can still return null if complete(null) was called.
        if(!State.SUCCEEDED.equals(state)){
            throw new IllegalStateException("Only SUCCEEDED tasks have results");
        }
        return result;
    }

    public Exception getError() {
        if(!State.FAILED.equals(state)){
            throw new IllegalStateException("Only FAILED tasks have errors");
        }
        return error;
    }

    public boolean isSucceeded() {
        return State.SUCCEEDED.equals(state);
    }

    public boolean isFailed() {
        return State.FAILED.equals(state);
    }

    public boolean isCompleted() {
        return isSucceeded() || isFailed();
    }

    /** Return a copy of the current task with the last updated value set to the current time. */
    public Task<R> touch(){
        return new Task<>(id, user, workflowInfo, progress, state, System.currentTimeMillis(), startTime, endTime,
                isAlreadyStarted, result, error, warnings);
    }

    /** Return a copy of the current task in RUNNING state with updated progress and last updated values. */
    public Task<R> withProgress(int progress){
        // This forces RUNNING even from QUEUED, SUCCEEDED or FAILED, so reporting progress on a
        // finished task reopens it.
        return new Task<>(id, user, workflowInfo, progress, State.RUNNING, System.currentTimeMillis(), startTime,
                endTime, isAlreadyStarted, result, error, warnings);
    }

    public Task<R> withState(State state){
        // Unlike withProgress and touch, this keeps the old lastUpdated.
        return new Task<>(id, user, workflowInfo, progress, state, lastUpdated, startTime, endTime,
                isAlreadyStarted, result, error, warnings);
    }

    /** Return a copy of the current task with state set to SUCCEEDED, progress to 100, and result set. */
    public Task<R> complete(R result) {
        // lastUpdated becomes -1 on completion, as a finished task read from the repository
        // reports, and endTime is set to the completion time. A later touch() puts a real
        // timestamp back.
        return new Task<>(id, user, workflowInfo, 100, State.SUCCEEDED, -1, startTime, System.currentTimeMillis(),
                isAlreadyStarted, result, error, warnings);
    }

    /** Return a copy of the current task with state set to FAILED, progress to 100, and error set. */
    public Task<R> fail(Exception error) {
        // Any earlier result stays stored, but getResult still throws because the state is FAILED.
        return new Task<>(id, user, workflowInfo, 100, State.FAILED, -1, startTime, System.currentTimeMillis(),
                isAlreadyStarted, result, error, warnings);
    }

    /**
     * Return a new task with the given warning added to this task.
     * @param warning the warning to be added
     * @return updated task with the warning added
     */
    public Task<R> addWarning(final TaskWarning warning){
        // The copy leaves this task's list untouched. The new list is wrapped so later callers
        // cannot modify it.
        final List<TaskWarning> updatedWarnings = new ArrayList<>(warnings);
        updatedWarnings.add(warning);
        return new Task<>(id, user, workflowInfo, progress, state, lastUpdated, startTime, endTime,
                isAlreadyStarted, result, error, Collections.unmodifiableList(updatedWarnings));
    }

    @Override
    public String toString() {
        // This prints result and error regardless of state, although the getters refuse to return
        // them.
        return "Task{" +
                "id=" + id +
                ", user='" + user + '\'' +
                ", workflowInfo=" + workflowInfo +
                ", progress=" + progress +
                ", state=" + state +
                ", lastUpdated=" + lastUpdated +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", isAlreadyStarted=" + isAlreadyStarted +
                ", warnings=" + warnings +
                ", result=" + result +
                ", error=" + error +
                '}';
    }
}
