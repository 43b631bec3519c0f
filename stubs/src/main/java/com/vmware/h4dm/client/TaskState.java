// Stand-in for the data mover client library's TaskState: the state of a data mover task (names match the job
// engine's states, plus Unknown).
package com.vmware.h4dm.client;

public enum TaskState {
    Unknown, Queued, Running, Succeeded, Failed
}
