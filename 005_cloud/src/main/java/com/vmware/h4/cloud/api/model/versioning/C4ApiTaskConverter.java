package com.vmware.h4.cloud.api.model.versioning;

import com.fasterxml.jackson.databind.util.StdConverter;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.api.versioning.PeerApiVersionHolder;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.jobengine.Task;

/**
 * Reports queued tasks as running to peers using API version 4.3 or older.
 */
public class C4ApiTaskConverter extends StdConverter<C4ApiTask<?>, C4ApiTask<?>> {

    @Override
    public C4ApiTask<?> convert(C4ApiTask<?> value) {
        final String version = PeerApiVersionHolder.versionHolder.get();
        // Only a QUEUED task is rewritten, and only when a peer version is present and
        // ApiVersion.isValidUntil("4.3", version) holds. Every other task, including any task seen
        // with no peer version set, is returned as the same instance.
        return (value.state != Task.State.QUEUED || version == null || !ApiVersion.isValidUntil("4.3", version)) ?
                value :
                transform(value);
    }

    /**
     * Builds a new task and leaves the original unchanged. The second timestamp argument is set to
     * the current time.
     */
    private static C4ApiTask<?> transform(C4ApiTask<?> task) {
        // force to running state regardless of the actual task state
        return new C4ApiTask<>(task.id, task.user, task.workflowInfo, task.progress,
                Task.State.RUNNING , System.currentTimeMillis(), task.startTime,
                task.endTime, task.resultType, task.result, task.error, task.warnings, task.site);
    }

}
