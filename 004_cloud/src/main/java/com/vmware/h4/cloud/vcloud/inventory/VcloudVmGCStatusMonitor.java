/*
 * Suspends job executions until a vCloud Director VM finishes guest customization, then resumes or
 * fails them. wait registers one Listener per VM id in the shared listeners map and suspends the
 * job. A task started by init runs pollStates every 5 seconds, queries VCD for all registered VMs
 * and hands each record to checkVmStatus. checkVmStatus removes the listener and completes or
 * fails it; while customization is still running it touches the job and enforces the timeout. Each
 * callback runs inside the thread context captured when wait was called.
 */
package com.vmware.h4.cloud.vcloud.inventory;

import com.vmware.h4.cloud.api.exceptions.FailedToApplyVmGuestCustomizationException;
import com.vmware.h4.cloud.api.exceptions.GuestCustomizationTimeoutException;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.model.VmGCStatus;
import com.vmware.h4.cloud.model.VmGCStatus.GCStatus;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVMRecordType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.FilterBuilder;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class VcloudVmGCStatusMonitor {

    private static final Logger log = LoggerFactory.getLogger(VcloudVmGCStatusMonitor.class);

    @Autowired
    protected VcloudConnector vcloudConnector;
    @Autowired
    protected JobEngine jobEngine;
    @Autowired
    protected LocalVcloudInventoryService localVcloudInventoryService;
    @Autowired
    @Qualifier("c4Scheduler")
    protected ScheduledExecutorService scheduledExecutor;

    /**
     * Milliseconds; 300000 by default, five minutes from registration, which is about 60 polls at
     * the 5-second delay before a still-running VM times out.
     */
    @Value("${vcd.gc.timeout:300000}")
    protected long gcWaitTimeout;

    /**
     * At most one listener per VM id; concurrent because wait adds entries while the scheduler
     * thread reads and removes them in pollStates.
     */
    protected Map<String, Listener<?>> listeners = new ConcurrentHashMap<>();

    /**
     * Waits until the VM guest customization process is finished.
     * @param jobExecution target job execution, that will be suspended and resumed when the vm is ready
     * @param vmId vm id
     * @param nextStep code to run when the vm is ready, receives the final GCStatus; null completes the job with a null result
     * @param onError error handler, if any error occurs, null for no-op
     * @param <R> result of the current job step (target job type)
     * @return never returns normally, the call always results in {@link SuspendExecution}
     */
    public <R> R wait(JobExecution<R> jobExecution, String vmId, Function<VmGCStatus.GCStatus, R> nextStep, Consumer<Exception> onError) {

        // Captures the caller's thread configuration now so the scheduler thread can reapply it
        // when this listener's callbacks run.
        List<ThreadConfigurer<?>> threadConfigurers = ThreadConfigurer.initializeAll(ThreadConfig.THREAD_CONFIGURERS);
        Listener<?> vmListener = new Listener<>(jobExecution, nextStep, onError, threadConfigurers);

        // putIfAbsent makes registration atomic: a second wait for the same VM throws
        // IllegalStateException instead of replacing the first listener, and that job is not
        // suspended.
        if(listeners.putIfAbsent(vmId, vmListener) != null)
            throw new IllegalStateException(String.format("Listener for VM %s already registered.", vmId));

        // Thrown after every successful registration; the job engine later resumes the execution
        // from onComplete.
        throw new SuspendExecution();
    }

    protected void pollStates() {

        // A fixed snapshot of ids; listeners registered while the query runs are handled on the
        // next poll.
        List<String> vmIds = new ArrayList<>(listeners.keySet());
        if(vmIds.isEmpty())
            return;

        // One admin client per poll, closed by try-with-resources; the query is limited to the
        // snapshot ids and each returned record goes to checkVmStatus.
        try(VcloudClient vcd = vcloudConnector.acquireAdmin()) {
            this.localVcloudInventoryService.pagedAdminVms(vcd, vmIds, FilterBuilder::new, vm -> checkVmStatus((QueryResultAdminVMRecordType) vm));
        } catch (Exception e) {
            log.error("Unable to update/process status from VCD", e);
            // Any failure fails every listener from the snapshot that is still registered, so no
            // job keeps waiting on a poll that did not succeed.
            vmIds.forEach(vmId -> {
                // some listeners may already have been completed before the failure
                Listener<?> listener = listeners.remove(vmId);
                if (listener != null)
                    listener.onError(new RuntimeException("Unable to query GC status from VCD"));
            });
        }
    }

    protected void checkVmStatus(QueryResultAdminVMRecordType vm) {
        log.trace("Vm {} has GC status: {}", VcdApiUtil.urn2id(vm.getId()), vm.getGcStatus());

        String vmId = VcdApiUtil.urn2id(vm.getId());
        GCStatus gcStatus = GCStatus.valueOf(vm.getGcStatus());

        // Failed and finished states remove the listener before invoking it, so each VM is
        // reported once and dropped from later polls.
        if(gcStatus.isFailed()) {
            listeners.remove(vmId).onError(new FailedToApplyVmGuestCustomizationException(vm.getName(), vmId));
        } else if(gcStatus.isFinished()) {
            listeners.remove(vmId).onComplete(gcStatus);
        } else {
            // Still in progress: touching the job on every poll keeps it marked active, but the
            // timeout counts from registration, not from the last touch.
            Listener<?> l = listeners.get(vmId);
            l.touch();
            if(l.isTimeout(gcWaitTimeout)) {
                l = listeners.remove(vmId);
                l.onError(new GuestCustomizationTimeoutException(String.valueOf(gcWaitTimeout), vm.getName(), vmId));
            }
        }
    }


    /**
     * Polling starts once the Spring context is refreshed; with a fixed delay the next poll begins
     * 5 seconds after the previous one ends, so polls never overlap.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void init() {
        scheduledExecutor.scheduleWithFixedDelay(this::pollStates, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Holds one suspended job with its continuation, error handler, captured thread configurers
     * and registration time.
     */
    protected final class Listener<R> {
        private final JobExecution<R> jobExecution;
        private final Function<GCStatus, R> nextStep;
        private final Consumer<Exception> errorHandler;
        private final List<? extends ThreadConfigurer<?>> threadConfigurers;
        private final long since = System.currentTimeMillis();

        public Listener(JobExecution<R> jobExecution, Function<GCStatus, R> nextStep, Consumer<Exception> errorHandler, List<ThreadConfigurer<?>> threadConfigurers) {
            this.jobExecution = jobExecution;
            this.nextStep = nextStep;
            this.errorHandler = errorHandler;
            this.threadConfigurers = threadConfigurers;
        }

        public void onComplete(GCStatus gcStatus) {

            withThreadContext(() -> {
                if(nextStep != null) {
                    jobEngine.resume(jobExecution, je -> nextStep.apply(gcStatus));
                } else {
                    log.warn("No nextStep provided. Completing job with null result");
                    jobEngine.resume(jobExecution, je -> null);
                }
            });
        }

        public void onError(Exception e) {

            // Handler exceptions are logged and swallowed so one failing handler cannot stop
            // pollStates from processing the remaining VMs; the job itself is not resumed here.
            withThreadContext(() -> {
                if (errorHandler != null) {
                    try {
                        errorHandler.accept(e);
                    } catch (Exception er) {
                        log.error("Failed to execute onError()", er);
                    }
                }
            });
        }

        public void touch() {

            withThreadContext(jobExecution::touch);
        }

        public boolean isTimeout(long timeout) {
            return System.currentTimeMillis() - since > timeout;
        }

        /**
         * Configures every captured configurer, runs the work, then clears each one in finally; a
         * failing clear is logged so the rest are still cleared.
         */
        protected void withThreadContext(Runnable work) {
            threadConfigurers.forEach(thc -> thc.configure());
            try {
                work.run();
            } finally {
                threadConfigurers.forEach(thc -> {
                    try {
                        thc.clear();
                    } catch (Exception e) {
                        log.error("Error while trying to clear thread configuration", e);
                    }
                });
            }
        }
    }
}
