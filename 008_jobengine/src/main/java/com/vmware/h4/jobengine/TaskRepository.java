package com.vmware.h4.jobengine;

import java.util.List;
import java.util.UUID;

/**
 * Interface for manipulating tasks.
 */
public interface TaskRepository<R> {


    /**
     * Create a new task and return it.
     *
     * @param user the user who requested the task.
     * @param workflowInfo information about the workflow that will execute as part of the task.
     * @return the created task.
     */
    Task<R> create(String user, WorkflowInfo workflowInfo);

    /**
     * Progress and running updates return nothing, whereas complete, fail and addWarning return
     * the updated task.
     */
    void progress(String user, UUID id, int progress);

    void markAsRunning(String user, UUID id);

    Task<R> complete(String user, UUID id, R result);

    Task<R> fail(String user, UUID id, Exception error);

    Task<R> find(String user, UUID id);

    /**
     * Finds a task by its id. The isAlreadyStarted flag is used to differentiate already started tasks from
     * those in QUEUED state.
     */
    Task<R> find(String user, boolean isAlreadyStarted, UUID id);

    List<Task<?>> bulkFind(String user, List<UUID> ids);

    /**
     * The flag selects started tasks or QUEUED ones, as in find(user, isAlreadyStarted, id).
     */
    List<Task<?>> findAll(String user, boolean isAlreadyStarted);

    /**
     * Unlike the other lookups, this takes no user argument.
     */
    List<Task<?>> findAll(List<UUID> ids);

    void delete(String user, UUID id);

    /** Update the last update timestamp of the specified task to the current time. */
    void touch(String user, UUID id);

    /**
     * Add a warning to the task with given ID. The updated task is also returned.
     *
     * @param user the user who requested the task.
     * @param id task ID
     * @param warning the warning to be added
     * @return the task instance with the warning added
     */
    Task<R> addWarning(String user, UUID id, TaskWarning warning);
}
