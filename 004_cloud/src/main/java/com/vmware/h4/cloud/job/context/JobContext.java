/*
 * Base for job contexts, holding the job execution that subclasses copy into every new instance.
 */
package com.vmware.h4.cloud.job.context;

import com.vmware.h4.jobengine.JobExecution;

public abstract class JobContext<T> {

    public final JobExecution<T> jobExecution;

    public JobContext(JobExecution<T> jobExecution) {
        this.jobExecution = jobExecution;
    }
}
