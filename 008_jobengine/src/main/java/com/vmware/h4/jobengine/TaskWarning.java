package com.vmware.h4.jobengine;

/**
 * A problem a task met without failing: the error, and optionally the exception that caused it.
 */
public class TaskWarning {

    public final Exception error;
    public final Exception cause;

    public TaskWarning(Exception error, Exception cause) {
        this.error = error;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "TaskWarning{" +
                "error=" + error +
                ", cause=" + cause +
                '}';
    }
}
