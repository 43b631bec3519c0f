/*
 * Converts job-engine tasks into C4ApiTask by letting the base converter build the API task and
 * then tagging it with the local site from RuntimeConfig.
 */
package com.vmware.h4.cloud.converters;

import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.error.TaskToApiTaskConverterImpl;
import com.vmware.h4.jobengine.Task;

import org.springframework.beans.factory.annotation.Autowired;

public class TaskToC4ApiTaskConverter extends TaskToApiTaskConverterImpl {
    /**
     * Injected after construction, so toApiTask must not run before Spring has set it.
     */
    @Autowired
    protected RuntimeConfig runtimeConfig;

    public TaskToC4ApiTaskConverter(ApiErrorProvider apiErrorProvider) {
        super(apiErrorProvider);
    }

    @Override
    public <R> C4ApiTask<R> toApiTask(Task<R> task) {
        return new C4ApiTask<>(super.toApiTask(task), runtimeConfig.localSite());
    }
}
