// Stand-in for the task library's TaskApi: the REST paths of tasks.
package com.vmware.task.rest.client;

public class TaskApi {

    public static final String TASKS = "/tasks";
    public static final String TASK_BY_ID_FMT = "/tasks/%s";
    public static final String TASKS_POLL = "/tasks/poll";
}
