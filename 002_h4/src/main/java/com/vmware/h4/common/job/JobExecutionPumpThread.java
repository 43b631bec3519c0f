/*
 * Extends LinePumpThread with per-line handling: onLine logs each line at debug or trace level and
 * calls touch() on the job execution. Around the inherited pump loop, run() applies each thread
 * configurer to this thread first and clears each one once super.run() returns. The per-thread
 * settings are therefore in place while lines are pumped.
 */
package com.vmware.h4.common.job;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.subprocess.LinePumpThread;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobExecutionPumpThread<R> extends LinePumpThread {
    private final static Logger log = LoggerFactory.getLogger(JobExecutionPumpThread.class);

    private final JobExecution<R> jobExecution;
    private final List<ThreadConfigurer<?>> threadConfigurers;
    private final boolean logTrace;

    public JobExecutionPumpThread(InputStream in, OutputStream out, JobExecution<R> jobExecution, List<ThreadConfigurer<?>> threadConfigurers) {
        this(in, out, jobExecution, threadConfigurers, false);
    }

    public JobExecutionPumpThread(InputStream in, OutputStream out, JobExecution<R> jobExecution, List<ThreadConfigurer<?>> threadConfigurers, boolean logTrace) {
        super(in, out);
        this.jobExecution = jobExecution;
        // A null list becomes an empty one, so run() can loop over it without null checks.
        this.threadConfigurers = threadConfigurers == null ? List.of() : threadConfigurers;
        this.logTrace = logTrace;
    }

    @Override
    public void run() {
        // Configurer failures are only logged, so one failing configurer neither skips the others
        // nor stops the pump.
        for (ThreadConfigurer<?> t : threadConfigurers) {
            try {
                t.configure();
            } catch (Exception e) {
                log.warn("Failed to configure thread", e);
            }
        }
        super.run();
        for (ThreadConfigurer<?> t : threadConfigurers) {
            try {
                t.clear();
            } catch (Exception e) {
                log.warn("Failed to unconfigure thread", e);
            }
        }
    }

    public void onLine(String line) {
        // When logTrace is set, nothing is logged at debug, so lines are dropped unless trace is
        // enabled.
        if (!logTrace) {
            // Lines are logged at debug level unless trace logging was requested
            log.debug("{}", line);
        } else if (log.isTraceEnabled()) {
            log.trace("{}", line);
        }
        // Called for every line whatever the log level; it is the same touch() that JobToucher
        // schedules every 25 seconds.
        jobExecution.touch();
    }
}
