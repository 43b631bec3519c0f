package com.vmware.h4.common.va.os;

import com.vmware.h4.jobengine.JobEngine;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
import com.vmware.task.rest.model.ApiTask;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Builds reboot jobs and submits them to the job engine as the current principal.
 */
public class OsJobFactory {
    protected final JobEngine jobEngine;
    protected final SecurityHolder securityHolder;
    protected final TaskToApiTaskConverter taskToApiTaskConverter;
    protected final ScheduledExecutorService scheduledExecutorService;

    /**
     * Constructs a OsJobFactory.
     * @param jobEngine An instance of JobEngine.
     * @param securityHolder An instance of SecurityHolder.
     */
    public OsJobFactory(JobEngine jobEngine, SecurityHolder securityHolder, TaskToApiTaskConverter taskToApiTaskConverter,
                 ScheduledExecutorService scheduledExecutorService) {
        this.jobEngine = jobEngine;
        this.securityHolder = securityHolder;
        this.taskToApiTaskConverter = taskToApiTaskConverter;
        this.scheduledExecutorService = scheduledExecutorService;
}
    /**
     * Create a job that reboot vm
     * @return ApiTask for reboot
     */
    public ApiTask<Void> rebootVm(){
        // Runs the job as the calling principal, and returns a task view of the job that was
        // submitted.
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(securityHolder.getPrincipal(), mkRebootJob(false)));
    }

    /**
     * Same as rebootVm, but restarts only the H4 services instead of rebooting the VM.
     */
    public ApiTask<Void> rebootServices(){
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(securityHolder.getPrincipal(), mkRebootJob(true)));
    }
    /**
     * Create a job that reboot vm or services, based on servicesOnly
     * @param servicesOnly True for services, False or vm
     * @return RebootJob
     */
    public RebootJob mkRebootJob(boolean servicesOnly){
        // Returns a new job each call, without submitting it. Callers that use this directly must
        // execute it themselves.
        return new RebootJob(servicesOnly, jobEngine, scheduledExecutorService);
    }
}
