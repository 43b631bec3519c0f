/*
 * Builds a manager support bundle in two phases: first it writes manager runtime state as JSON
 * files into the bundle's runtime folder, then it fetches bundles from remote components in
 * parallel. The state written is source and destination replication states, lwdSettings and
 * offline replicators. Each remote fetch is a Runnable: one per fully paired replicator of the
 * local scope, one per paired replicator of the requested sites, and one for the tunnel in V2V
 * mode. Each runnable asks its remote side to generate a bundle with the same bundleId, polls that
 * task, then downloads the archive. Fetch failures become warnings on the job execution, while
 * dump failures are only logged.
 */
package com.vmware.h4.manager.job;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.diagnostics.SupportBundleJob;
import com.vmware.h4.common.mdc.MDCWrappingExecutorService;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.exceptions.common.FailedToGatherDependentSupportBundlesException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.model.SupportBundleRequest;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.diagnostics.ManagerSupportBundleService;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.repo.SourceStateRepo;
import com.vmware.h4.manager.services.ReplicatorConnector;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.rest.client.util.CollectionUtil;
import com.vmware.task.rest.client.TaskPoller;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.tnexus.client.TNexusClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * bundleId and supportBundleService are inherited from SupportBundleJob, set through the
 * constructor's super call.
 */
public class ManagerSupportBundleJob extends SupportBundleJob implements Job<SupportBundleInfo> {

    private static final Logger log = LoggerFactory.getLogger(ManagerSupportBundleJob.class);

    @Autowired
    protected ManagerSupportBundleService managerSupportBundleService;

    @Autowired
    protected ReplicatorConnector replicatorConnector;

    @Autowired
    protected ReplicatorRepo replicatorRepo;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected JobFactory jobFactory;

    @Autowired
    protected TunnelConnector tunnelConnector;

    /**
     * 1800000 is 30 × 60 × 1000, so the value is read as milliseconds; it bounds each remote
     * waitForTask call, separately from the 30-minute Future wait below.
     */
    @Value("${diagnostics.bundle.timeout:1800000}") // 30 min by default
    protected long timeout;

    /**
     * One poller is shared by every fetch runnable, and those runnables may run at the same time
     * on different pool threads.
     */
    private final TaskPoller taskPoller = new TaskPoller();

    /**
     * Only its sites list is read, to decide whether and which site replicators add bundles to the
     * on-prem folder.
     */
    private final SupportBundleRequest supportBundleRequest;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected SourceStateRepo sourceStateRepo;

    @Autowired
    protected DestinationStateRepo destinationStateRepo;

    @Autowired
    protected LwdSettingsRepo lwdSettingsRepo;


    /**
     * The Autowired dependencies are injected into fields after construction, so none of them can
     * be used inside this constructor.
     */
    public ManagerSupportBundleJob(UUID bundleId, String owner, SupportBundleRequest supportBundleRequest) {
        super(bundleId, owner);
        this.supportBundleRequest = supportBundleRequest;

    }

    /**
     * The pool is created and runtime state is dumped synchronously before any fetch is submitted;
     * the method returns only after every future has been awaited or an interrupt ends the wait.
     */
    protected void gatherDependentBundles(JobExecution<SupportBundleInfo> jobExecution, UUID bundleId) {

        final ExecutorService pool = createPool();
        dumpRuntimeInfo(jobExecution);
        try {

            // Local replicators come first; replicators of the requested sites are added only when
            // the request names sites.
            final List<Runnable> dependentBundleRunnables = new ArrayList<>(gatherReplicatorBundleRunnables(jobExecution, bundleId));
            if (CollectionUtil.hasElements(supportBundleRequest.sites)) {
                dependentBundleRunnables.addAll(gatherOnpremBundleRunnables(jobExecution, bundleId));
            }

            // In V2V mode the tunnel bundle is also fetched, and written as tun.tar.bz2 inside the
            // tunnel bundle folder.
            if (runtimeConfig.isV2V()) {
                dependentBundleRunnables.add(fetchTunnelBundle(jobExecution,
                        new File(supportBundleService.getTunnelBundleFolder(bundleId), "tun.tar.bz2")));
            }

            // Everything is submitted up front, so up to ten fetches run at once and any further
            // runnables queue until a thread is free.
            final List<Future<?>> futures = dependentBundleRunnables.stream()
                    .map(pool::submit)
                    .collect(Collectors.toList());

            // Futures are awaited one after another, each for up to 30 minutes, so the total wait
            // can grow with the number of fetches. A timeout or failure becomes a warning, and the
            // loop continues with the next future. An interrupt becomes a warning and ends the wait.
            for (final Future<?> f : futures) {
                try {
                    f.get(30, TimeUnit.MINUTES);
                } catch (final InterruptedException e) {
                    // get() clears the thread's interrupt flag when it throws, so the flag is set
                    // again for code further up the call stack.
                    Thread.currentThread().interrupt();
                    log.warn("Interrupted while waiting for replicator support bundle", e);
                    jobExecution.onWarning(new FailedToGatherDependentSupportBundlesException(), e);
                    break;
                } catch (final ExecutionException | TimeoutException e) {
                    log.warn("Error while waiting for replicator support bundle", e);
                    jobExecution.onWarning(new FailedToGatherDependentSupportBundlesException(), e);
                }
            }

        } finally {
            // shutdown() refuses new work but lets queued and running fetches finish, so after a
            // timeout or interrupt those threads keep running in the background.
            pool.shutdown();
        }
    }

    /**
     * Each dump writes one JSON file and catches its own errors, so one failed dump does not stop
     * the next one or the remote fetches.
     */
    private void dumpRuntimeInfo(final JobExecution<SupportBundleInfo> jobExecution) {
        final File runtimeFolder = managerSupportBundleService.getRuntimeBundleFolder(bundleId);
        dumpSourceReplicationStates(runtimeFolder, jobExecution);
        dumpDestinationReplicationStates(runtimeFolder, jobExecution);
        dumpLwdSettings(runtimeFolder, jobExecution);
        dumpOfflineReplicators(runtimeFolder, jobExecution);
    }

    private void dumpSourceReplicationStates(final File runtimeFolder, final JobExecution<SupportBundleInfo> jobExecution) {
        try (final FileOutputStream fos = new FileOutputStream(new File(runtimeFolder, "sourceStates.json"))) {
            jobExecution.touch();
            // Repo values are unwrapped with isPresent/get; a null or absent value is stored as
            // null so its key still appears in the JSON, for example "k": null.
            final Map<String, SourceStateRepo.SourceReplicationStateEx> states = new HashMap<>();
            sourceStateRepo.all().forEach((key, value) -> {
                if (value != null && value.isPresent()) {
                    states.put(key, value.get());
                } else {
                    states.put(key, null);
                }
            });

            objectMapper.writeValue(fos, states);
        } catch (final Exception e) {
            log.warn("Could not store source states");
        }
    }

    private void dumpDestinationReplicationStates(final File runtimeFolder, final JobExecution<SupportBundleInfo> jobExecution) {
        try (final FileOutputStream fos = new FileOutputStream(new File(runtimeFolder, "destinationStates.json"))) {
            jobExecution.touch();
            final Map<String, DestinationStateRepo.DestinationReplicationStateEx> states = new HashMap<>();
            // Uses the same null-preserving copy as the source states.
            destinationStateRepo.all().forEach((key, value) -> {
                if (value != null && value.isPresent()) {
                    states.put(key, value.get());
                } else {
                    states.put(key, null);
                }
            });

            objectMapper.writeValue(fos, states);
        } catch (final Exception e) {
            log.warn("Could not store destination states");
        }
    }

    private void dumpLwdSettings(final File runtimeFolder, final JobExecution<SupportBundleInfo> jobExecution) {
        try (final FileOutputStream fos = new FileOutputStream(new File(runtimeFolder, "lwdSettings.json"))) {
            jobExecution.touch();

            // The settings are serialized exactly as the repo returns them, with no unwrapping
            // step.
            objectMapper.writeValue(fos, lwdSettingsRepo.all());
        } catch (final Exception e) {
            log.warn("Could not store lwd states");
        }
    }

    private void dumpOfflineReplicators(final File runtimeFolder, final JobExecution<SupportBundleInfo> jobExecution) {
        try (final FileOutputStream fos = new FileOutputStream(new File(runtimeFolder, "offlineReplicators.json"))) {
            jobExecution.touch();
            objectMapper.writeValue(fos, replicatorRepo.findOfflineReplicators());
        } catch (final Exception e) {
            log.warn("Could not store offline replicator states");
        }
    }

    /**
     * With no local site configured, every known replicator is used; otherwise only that site's
     * replicators are used. Replicators without an apiUrl are dropped before any runnable is
     * built.
     */
    private List<Runnable> gatherReplicatorBundleRunnables(JobExecution<SupportBundleInfo> jobExecution, UUID bundleId) {
        File replicatorsBundleFolder = managerSupportBundleService.getReplicatorBundleFolder(bundleId);

        final String localSite = runtimeConfig.localSite();
        final List<ReplicatorInfo> allReplicators = localSite == null
                ? replicatorRepo.all()
                : replicatorRepo.findBySite(localSite);

        return allReplicators.stream()
                .filter(this::isFullyPaired)
                .map((r) -> fetchReplicatorBundle(jobExecution, replicatorsBundleFolder, r))
                .collect(Collectors.toList());
    }

    private List<Runnable> gatherOnpremBundleRunnables(JobExecution<SupportBundleInfo> jobExecution, UUID bundleId) {
        File onpremBundleFolder = managerSupportBundleService.getOnpremBundleFolder(bundleId);

        // The repo query itself selects fully paired replicators, so isFullyPaired is not applied
        // here; these bundles go to the on-prem folder, not the replicator folder.
        final List<ReplicatorInfo> onpremReplicators = replicatorRepo.findAllFullyPairedReplicatorsBySites(supportBundleRequest.sites);

        return onpremReplicators.stream()
                .map((r) -> fetchReplicatorBundle(jobExecution, onpremBundleFolder, r))
                .collect(Collectors.toList());
    }

    /**
     * Blank covers a null, empty or whitespace-only apiUrl, per StringUtils.isNotBlank.
     */
    protected boolean isFullyPaired(ReplicatorInfo replicator) {
        if (StringUtils.isNotBlank(replicator.apiUrl)) {
            return true;
        }
        log.info("Skipping not fully paired replicator: {}", replicator);
        return false;
    }

    /**
     * Building the Runnable opens no connection; all the work happens later on a pool thread.
     */
    protected Runnable fetchReplicatorBundle(JobExecution<SupportBundleInfo> jobExecution, File bundleFolder, ReplicatorInfo replicator) {
        return () -> {
            try (final ReplicatorClient client = replicatorConnector.acquire(replicator)) {
                ApiTask<SupportBundleInfo> task = client.generateSupportBundle(bundleId);
                // Every poll calls touch on the execution, and the wait is capped by timeout.
                task = taskPoller.waitForTask(client.task, task.id, (t) -> jobExecution.touch(),
                        client.onBehalfOfSystem(), SupportBundleInfo.class, 100, timeout);
                // A failed remote task only logs and returns, so its Future completes normally and
                // no warning is recorded for it.
                if (task.isFailed()) {
                    log.warn("Could not generate support bundle for replicator {} due to {}", replicator.id, task.getError());
                    return;
                }
                log.debug("Downloading support bundle for replicator: {}", replicator.id);
                // For example, replicator id 42 gives the file rtr-42.tar.bz2 in bundleFolder.
                final File replicatorBundle = new File(bundleFolder, "rtr-" + replicator.id + ".tar.bz2");
                client.downloadSupportBundle(replicatorBundle, bundleId, jobExecution::touch);
            } catch (PermissionDeniedException e) {
                log.warn("Skipping replicator due to disabled or unsupported allowLogCollectionFromCloud property: {}",
                        replicator);
            }
        };

    }

    /**
     * Unlike the replicator fetch, this passes null as the on-behalf-of argument and catches
     * nothing, so every error surfaces as an ExecutionException warning.
     */
    protected Runnable fetchTunnelBundle(JobExecution<SupportBundleInfo> jobExecution, File bundleFolder) {
        return () -> {
            try (final TNexusClient tunnel = tunnelConnector.acquire()) {
                ApiTask<SupportBundleInfo> task = tunnel.generateSupportBundle(bundleId);
                task = taskPoller.waitForTask(tunnel.task, task.id, (t) -> jobExecution.touch(), null,
                        SupportBundleInfo.class, 100, timeout);
                if (task.isFailed()) {
                    log.warn("Could not generate support bundle for tunnel due to {}", task.getError());
                    return;
                }
                log.debug("Downloading support bundle for tunnel");
                // bundleFolder here is the tun.tar.bz2 file path that the caller built.
                tunnel.downloadSupportBundle(bundleFolder, bundleId, jobExecution::touch);
            }
        };
    }

    /**
     * The pool is fixed at ten threads, and the counter is local to each pool, so thread names
     * start again at rep-supp-bundle-1 for every bundle job.
     */
    protected ExecutorService createPool() {
        final AtomicLong counter = new AtomicLong(0L);
        return new MDCWrappingExecutorService(Executors.newFixedThreadPool(10,
                r -> new Thread(r, "rep-supp-bundle-" + counter.incrementAndGet())));
    }

    @Override
    protected void executeSupportBundleRemovalJob() {
        // Removal of this bundle is handed to the job factory, using the same bundleId.
        jobFactory.supportBundleRemovalJob(bundleId);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("generate", "supportBundle", bundleId.toString());
    }
}
