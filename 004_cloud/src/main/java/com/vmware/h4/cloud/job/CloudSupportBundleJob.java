/*
 * Builds a cloud-side support bundle by writing runtime diagnostics and pulling bundles from the
 * manager and from every configured tunnel into folders that CloudSupportBundleService provides
 * for the job's bundleId. gatherDependentBundles fixes the order: runtime info (usage meter state
 * plus vCenter and cell listings queried from vCD) first, then the manager bundle, then one bundle
 * per tunnel. Each remote bundle follows the same sequence: start a generation task on the peer,
 * poll it with the shared TaskPoller until it ends or the timeout passes, and download the archive
 * only if the task did not fail. Every stage calls jobExecution.touch as it makes progress.
 */
package com.vmware.h4.cloud.job;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.cloud.api.model.SupportBundleRequest;
import com.vmware.h4.cloud.billing.UsageMeterService;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.diagnostics.CloudSupportBundleService;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.VcloudSettingsProvider;
import com.vmware.h4.common.api.config.TunnelApiEndpoint;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.diagnostics.SupportBundleJob;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.resource.ResourceFactory;
import com.vmware.task.rest.client.TaskPoller;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.VcloudFactory;
import com.vmware.vcloud.client.VcloudSettings;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class CloudSupportBundleJob extends SupportBundleJob implements Job<SupportBundleInfo> {

    private static final Logger log = LoggerFactory.getLogger(CloudSupportBundleJob.class);

    @Autowired
    protected CloudSupportBundleService cloudSupportBundleService;

    @Autowired
    protected ManagerConnector managerConnector;

    @Autowired
    protected TunnelConnector tunnelConnector;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected JobFactory jobFactory;

    @Autowired
    protected UsageMeterService usageMeterService;

    @Autowired
    protected VcloudConnector vcloudConnector;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected VcloudSettingsProvider settingsProvider;

    /**
     * Timeout applied to the vCD admin client settings for the runtime queries; it is 10000 when
     * the property is unset.
     */
    @Value("${diagnostics.bundle.vcd.timeout:10000}")
    protected int vcloudTimeout;

    /**
     * Limit passed to the task poller for each manager or tunnel generation task; the default
     * 1800000 ms is the 30 minutes the trailing comment names.
     */
    @Value("${diagnostics.bundle.timeout:1800000}")
    protected long timeout; // 30m

    /**
     * One poller per job instance, used in turn for the manager task and then for each tunnel
     * task.
     */
    private final TaskPoller taskPoller = new TaskPoller();
    /**
     * Only its onprems list is forwarded, and only to the manager; tunnel generation receives just
     * the bundle id.
     */
    private final SupportBundleRequest supportBundleRequest;

    /**
     * The bundle id passed to the superclass is the key for every folder lookup, remote
     * generation, download and removal in this job.
     */
    public CloudSupportBundleJob(UUID bundleId, String owner, SupportBundleRequest supportBundleRequest) {
        super(bundleId, owner);
        this.supportBundleRequest = supportBundleRequest;
    }

    /**
     * Runs the stages one after another on the calling thread. The runtime dumps handle their own
     * errors, but an exception from fetchManagerBundle or from a tunnel fetch propagates, and the
     * tunnels after it are then not fetched.
     */
    protected void gatherDependentBundles(JobExecution<SupportBundleInfo> jobExecution, UUID bundleId) {
        dumpRuntimeInfo(jobExecution);
        fetchManagerBundle(jobExecution);
        for (TunnelApiEndpoint tunnel : runtimeConfig.tunnelSettings().tunnels) {
            fetchTunnelBundle(jobExecution, tunnel.id);
        }
    }

    /**
     * Declared final, so subclasses keep this runtime content. Both dumps write to the same folder
     * and each catches its own failures, so the cloud dump still runs when the usage meter dump
     * fails.
     */
    public final void dumpRuntimeInfo(JobExecution<SupportBundleInfo> jobExecution) {
        File runtimeFolder = cloudSupportBundleService.getRuntimeBundleFolder(bundleId);
        dumpUsageMeterInfo(runtimeFolder, jobExecution);
        dumpCloudInfo(runtimeFolder, jobExecution);
    }

    private void dumpUsageMeterInfo(File runtimeFolder, JobExecution<SupportBundleInfo> jobExecution) {
        // Writes the last health update as one UTF-8 line. Any failure, whether creating the file
        // or calling the service, is logged and the bundle goes on without this file.
        try (PrintWriter writer = new PrintWriter(new File(runtimeFolder, "um-last-health-update.txt"), StandardCharsets.UTF_8)) {
            writer.println(usageMeterService.getLastHealthUpdate());
            jobExecution.touch();
        } catch (Exception e) {
            log.warn("Could not store UM last health update", e);
        }
    }

    private void dumpCloudInfo(File runtimeFolder, JobExecution<SupportBundleInfo> jobExecution) {
        // The admin settings get vcloudTimeout applied, so a slow vCD query fails after that
        // timeout and does not hold up the rest of the bundle.
        VcloudSettings settings = settingsProvider.adminSettings()
            .withTimeout(vcloudTimeout);
        // The client is closed after both queries. If acquiring it throws, the outer catch logs
        // the error and neither JSON file is written.
        try (VcloudClient client = vcloudConnector.acquireAdmin(settings.authenticator, settings, (ResourceFactory) new VcloudFactory())) {
            // Each JSON file has its own try block, so a failed vCenter query does not prevent the
            // cell query.
            try (FileOutputStream fos = new FileOutputStream(new File(runtimeFolder, "vcs.json"))) {
                List<VcenterRecord> records = new ArrayList<>();
                // The callback collects every returned record in memory and touches the job once
                // per record. The list is written as one JSON array only after queryAll returns.
                client.query.queryAll(
                    QueryType.ADMIN_VC,
                    QueryFormat.IDRECORDS,
                    null,
                    rec -> {
                        // The record id is converted from its URN form with urn2id; the other
                        // values are copied as the record returns them.
                        records.add(new VcenterRecord(VcdApiUtil.urn2id(rec.getId()), rec.getUuid(), rec.isIsEnabled(), rec.getName(),
                            rec.isIsSupported(), rec.getPoweredOnVmCount(), rec.getStatus(), rec.getTotalVmCount(), rec.getUrl(),
                            rec.getVcVersion()));
                        jobExecution.touch();
                    });
                objectMapper.writeValue(fos, records);
            } catch (Exception e) {
                log.warn("Could not store vcenters info");
            }
            // Follows the same pattern as vcs.json, for cells. An empty result is written as an
            // empty JSON array.
            try (FileOutputStream fos = new FileOutputStream(new File(runtimeFolder, "cells.json"))) {
                List<CellRecord> records = new ArrayList<>();
                client.query.queryAll(
                    QueryType.ADMIN_CELL,
                    QueryFormat.IDRECORDS,
                    null,
                    rec -> {
                        records.add(new CellRecord(rec.getName(), rec.getPrimaryIp(), rec.getVersion(), rec.getIsActive()));
                        jobExecution.touch();
                    });
                objectMapper.writeValue(fos, records);
            } catch (Exception e) {
                log.warn("Could not store cells info");
            }
        } catch (Exception e) {
            log.warn("Unable to collect vCD runtime info", e);
        }
    }

    /**
     * Shape of one vCenter row in vcs.json: the ObjectMapper writes the public final fields, and
     * the annotated constructor also lets Jackson build the type from JSON.
     */
    @SuppressWarnings("unused")
    private static class VcenterRecord {
        public final String id;
        public final String vimServerUuid;
        public final Boolean isEnabled;
        public final String name;
        public final Boolean isSupported;
        public final Long poweredOnVmCount;
        public final String status;
        public final Long totalVmCount;
        public final String url;
        public final String vcVersion;

        @JsonCreator
        private VcenterRecord(@JsonProperty("id") String id,
                              @JsonProperty("vimServerUuid") String vimServerUuid,
                              @JsonProperty("isEnabled") Boolean isEnabled,
                              @JsonProperty("name") String name,
                              @JsonProperty("isSupported") Boolean isSupported,
                              @JsonProperty("poweredOnVmCount") Long poweredOnVmCount,
                              @JsonProperty("status") String status,
                              @JsonProperty("totalVmCount") Long totalVmCount,
                              @JsonProperty("url") String url,
                              @JsonProperty("vcVersion") String vcVersion) {
            this.id = id;
            this.vimServerUuid = vimServerUuid;
            this.isEnabled = isEnabled;
            this.name = name;
            this.isSupported = isSupported;
            this.poweredOnVmCount = poweredOnVmCount;
            this.status = status;
            this.totalVmCount = totalVmCount;
            this.url = url;
            this.vcVersion = vcVersion;
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    private static class CellRecord {
        public final String name;
        public final String primaryIp;
        public final String version;
        public final Integer isActive;

        @JsonCreator
        private CellRecord(@JsonProperty("name") String name,
                           @JsonProperty("primaryId") String primaryIp,
                           @JsonProperty("vesion") String version,
                           @JsonProperty("isActive") Integer isActive) {
            this.name = name;
            this.primaryIp = primaryIp;
            this.version = version;
            this.isActive = isActive;
        }
    }

    /**
     * Asks the manager to build its bundle under the same id, waits for that task, then downloads
     * the archive as mgr.tar.bz2 into the manager folder. A failed task is logged and no archive
     * is downloaded. Exceptions from acquiring the client, polling or downloading are not caught
     * here. Both the poll and the download callbacks touch the job during long waits.
     */
    protected void fetchManagerBundle(JobExecution<SupportBundleInfo> jobExecution) {
        File bundleFolder = cloudSupportBundleService.getManagerBundleFolder(bundleId);

        try (ManagerClient mgr = managerConnector.acquireAdmin()) {
            // The cloud request is turned into the manager API's own SupportBundleRequest, which
            // carries only onprems.
            ApiTask<SupportBundleInfo> task = mgr.generateSupportBundle(bundleId,
                    new com.vmware.h4.manager.api.model.SupportBundleRequest(supportBundleRequest.onprems));
            // Polls until the task ends or timeout elapses, touching the job from the poll
            // callback. The returned task replaces the first one, so isFailed checks the final
            // state.
            task = taskPoller.waitForTask(
                mgr.task,
                task.id,
                unused -> jobExecution.touch(),
                null,
                SupportBundleInfo.class,
                100,
                timeout
            );
            if (task.isFailed()) {
                log.warn("Could not generate support bundle for manager due to {}", task.getError());
                return;
            }
            log.debug("Downloading support bundle for manager");
            File managerBundle = new File(bundleFolder, "mgr.tar.bz2");
            mgr.downloadSupportBundle(managerBundle, bundleId, jobExecution::touch);
        }
    }

    /**
     * Runs the same generate, poll and download sequence against the tunnel named by tunnelId. All
     * tunnels share one folder, so the file name contains the id: tunnel t1 is saved as
     * tun-t1.tar.bz2.
     */
    protected void fetchTunnelBundle(JobExecution<SupportBundleInfo> jobExecution, String tunnelId) {
        File bundleFolder = cloudSupportBundleService.getTunnelBundleFolder(bundleId);

        try (TNexusClient tunnel = tunnelConnector.acquire(tunnelId)) {
            ApiTask<SupportBundleInfo> task = tunnel.generateSupportBundle(bundleId);
            task = taskPoller.waitForTask(
                    tunnel.task,
                    task.id,
                    unused -> jobExecution.touch(),
                    null,
                    SupportBundleInfo.class,
                    100,
                    timeout
            );
            if (task.isFailed()) {
                log.warn("Could not generate support bundle for tunnel due to {}", task.getError());
                return;
            }
            log.debug("Downloading support bundle for tunnel");
            File tunnelBundle = new File(bundleFolder, "tun-" + tunnelId + ".tar.bz2");
            tunnel.downloadSupportBundle(tunnelBundle, bundleId, jobExecution::touch);
        }
    }

    /**
     * Asks the job factory for a removal job for this same bundle id.
     */
    protected void executeSupportBundleRemovalJob() {
        jobFactory.supportBundleRemovalJob(bundleId);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // Names the workflow as generate on supportBundle, keyed by the bundle id string.
        return new WorkflowInfo("generate", "supportBundle", bundleId.toString());
    }
}
