package com.vmware.h4.common.va.os;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.subprocess.Subprocess;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job that reboots the VM or restarts the H4 services, depending on servicesOnly.
 */
public class RebootJob implements Job<Void> {
    private final boolean servicesOnly;
    private final JobEngine jobEngine;
    private final ScheduledExecutorService executorService;

    private static final String SUDO = "/usr/bin/sudo";
    private static final String REBOOT = "/usr/sbin/reboot";
    private static final String RESTART_SERVICES = "/opt/vmware/h4/bin/restart-dr-services";

    private static final Logger log = LoggerFactory.getLogger(RebootJob.class);


    /**
     * Constructs a job that reboots the VM or restarts the services.
     *
     * @param servicesOnly true to restart all H4 services and not reboot VM, false to reboot VM
     * @param jobEngine jobengine to create/track job
     * @param executorService executor to schedule job resume on
     */
    public RebootJob(boolean servicesOnly, JobEngine jobEngine, ScheduledExecutorService executorService){
        this.servicesOnly = servicesOnly;
        this.jobEngine = jobEngine;
        this.executorService = executorService;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        // Mark the job complete first; the reboot/restart itself runs after a 5 second delay
        jobExecution.onComplete(null);
        // The delayed action runs on executorService. Exceptions thrown there occur after the job
        // has already been marked complete.
        return jobEngine.resumeLater(executorService, 5000L, jobExecution, aVoid -> {
            try {
                log.info("Restaring " + (servicesOnly ? "h4 services." : "VM."));
                if (servicesOnly){
                    // 60000L is passed ahead of the command, the same as in SshdManager's calls.
                    Subprocess.exec(60000L, SUDO, RESTART_SERVICES);
                }else{
                    Subprocess.exec(60000L, SUDO, REBOOT);
                }

                return null;
            } catch (IOException e) {
                // IOException is not a RuntimeException, so it is wrapped to fit inside the
                // callback.
                throw new RuntimeException("Reboot failed", e);
            }
        });
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // The workflow name is "rebootServices" or "rebootOs" by mode, always under "appliance".
        return new WorkflowInfo(
                servicesOnly ? "rebootServices" : "rebootOs",
                "appliance",
                null
        );
    }
}
