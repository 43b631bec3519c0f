// Stand-in for the data mover client library's Task: a task of the data mover as its own API reports it.
package com.vmware.h4dm.client;

import java.util.UUID;

public class Task {
    public final UUID id;
    public final String user;
    public final String operation;
    public final Integer progress;
    public final TaskState state;
    public final Long lastUpdated;
    public final Long startTime;
    public final Long endTime;
    public final TaskError error;

    public Task(UUID id, String user, String operation, Integer progress, TaskState state, Long lastUpdated,
                Long startTime, Long endTime, TaskError error) {
        this.id = id;
        this.user = user;
        this.operation = operation;
        this.progress = progress;
        this.state = state;
        this.lastUpdated = lastUpdated;
        this.startTime = startTime;
        this.endTime = endTime;
        this.error = error;
    }
}
