/*
 * Periodically pulls vApp settings from every peer site and applies them locally. On context
 * refresh a fixed-delay schedule runs refresh, which sets one deadline for the run. Inside a
 * system session it first collects the networks of each local destination VDC, then starts one
 * refresh job per site and registers a listener for that job's task. When a task succeeds before
 * the deadline, its source settings go to the template overwrite check and then to the VM
 * repository, together with that run's network map.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.NetworkInfo;
import com.vmware.h4.cloud.api.model.peer.VappSettings;
import com.vmware.h4.cloud.api.model.peer.VappSettingsResponse;
import com.vmware.h4.cloud.api.spaf.NetworkQuery;
import com.vmware.h4.cloud.client.CloudTaskPoller;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.repo.VappReplicationRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.client.TaskMonitor;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Service used to track changes in vApp settings and notify the local repositories accordingly
 *
 */
@Service
public class VappSettingsRefreshService {

    private static final Logger log = LoggerFactory.getLogger(VappSettingsRefreshService.class);

    @Autowired
    @Qualifier("c4Scheduler")
    protected ScheduledExecutorService scheduler;

    @Autowired
    protected VappReplicationRepo vappRepo;

    @Autowired
    protected VmReplicationRepo vmRepo;

    @Autowired
    protected PeerConnector peerConnector;

    @Autowired
    protected LocalVcloudInventoryService vcloudInventoryService;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected VappTemplateTrackingService vappTemplateTrackingService;

    @Autowired
    protected PeerRepo peerRepo;

    @Autowired
    protected JobFactory jobFactory;

    @Autowired
    protected JobEngine jobEngine;

    @Autowired
    protected C4SecurityHolder securityHolder;

    @Autowired
    protected PeerTaskMonitorProvider peerTaskMonitorProvider;

    /**
     * Milliseconds between the end of one refresh and the start of the next; the default 300000 is
     * five minutes.
     */
    @Value("${vcd.vapp.settings.interval:300000}")
    protected long vappSettingsRefreshInterval;

    /**
     * Milliseconds after a refresh starts during which task results are still applied; with the
     * default 300000, a task finishing at start plus 300001 ms is ignored.
     */
    @Value("${vcd.vapp.settings.timeout:300000}")
    protected int vappSettingsRefreshTimeout;

    private final CloudTaskPoller taskPoller = new CloudTaskPoller();

    protected void refresh() {
        // Everything is caught and logged because, with scheduleWithFixedDelay, an exception
        // escaping the task would cancel all later runs.
        try {
            long deadline = System.currentTimeMillis() + this.vappSettingsRefreshTimeout;

            Set<String> sites = peerRepo.allSiteIds();

            log.info("Refreshing vApp settings from sites {}", sites);

            refreshImpl(sites, deadline);
        } catch (Exception e) {
            log.error("Unable to refresh vApp settings. Will try again later.", e);
        }
    }

    protected void refreshImpl(Set<String> sites, long deadline) {
        try (SystemSession unused = new SystemSession()) {
            // Built once per run and shared by every site's listener. Collectors.toMap throws
            // IllegalStateException on a repeated VDC id, which refresh then logs.
            Map<UUID, List<NetworkInfo>> destOrgVdcNetworks = vappRepo
                    .allDestinationVdcIdsBySite(runtimeConfig.localSite()).stream()
                    .collect(Collectors.toMap(vdcId -> vdcId, this::listOrgVdcNetworks));

            TaskMonitor localMonitor = peerTaskMonitorProvider.localTaskMonitor();

            // Only submits jobs and registers listeners; results arrive later through the
            // listeners, after this method and its system session have returned.
            for (String site : sites) {
                UUID taskId = jobEngine
                        .execute(securityHolder.getPrincipal(),
                                jobFactory.mkVappSettingsRefreshJob(site, null))
                        .id;

                // The deadline and network map belong to this run, even if the task finishes after
                // the next run has started.
                TaskMonitor.TaskListener<VappSettingsResponse> listener = new SettingsTasksListener(site, deadline,
                        r -> updateSettings(r.sourceSettings, destOrgVdcNetworks));

                localMonitor.register(taskId, listener);
            }
        }
    }

    protected void updateSettings(Set<VappSettings> sourceVAppSettings,
            Map<UUID, List<NetworkInfo>> destOrgVdcNetworks) {
        // Null or empty results from a site are skipped, so neither the template check nor the
        // repository update runs.
        if (sourceVAppSettings == null || sourceVAppSettings.isEmpty()) {
            return;
        }
        log.debug("Collected settings for {} vApps. Proceeding to update.", sourceVAppSettings.size());
        // The template overwrite check runs before the repository update, on the same set of
        // source settings.
        vappTemplateTrackingService.checkForSourceTemplateOverwrites(sourceVAppSettings);
        int updatedVapps = vmRepo.updateVappSettings(sourceVAppSettings, destOrgVdcNetworks);
        log.info("{} vapps have their settings (or those of their VMs) updated", updatedVapps);
    }

    /**
     * @param vdcId
     * @return Returns list of NetworkInfo elements for all networks present in specified OrgVdc.
     */
    protected List<NetworkInfo> listOrgVdcNetworks(UUID vdcId) {
        // Passes an empty NetworkQuery and returns the items field of the result.
        return vcloudInventoryService.listNetworks(vdcId, new NetworkQuery()).items;
    }

    /**
     * Bridges one site's refresh task to nextStep, applying the run's deadline.
     */
    private static final class SettingsTasksListener implements TaskMonitor.TaskListener<VappSettingsResponse> {

        final String site;
        final long updateDeadline;
        final Consumer<VappSettingsResponse> nextStep;

        SettingsTasksListener(String site, long updateDeadline,
                Consumer<VappSettingsResponse> nextStep) {
            this.site = site;
            this.updateDeadline = updateDeadline;
            this.nextStep = nextStep;
        }

        @Override
        public void onUpdate(Task<VappSettingsResponse> task) {
            // Not needed, we don't provide any feedback for this task.
        }

        @Override
        public void onComplete(Task<VappSettingsResponse> task) {
            // Strict comparison: a task completing exactly at the deadline is still applied, while
            // later results are dropped with a warning.
            if (System.currentTimeMillis() > updateDeadline) {
                // Ignore.
                log.warn("Ignoring result of task {} from site {}, "
                        + "as it is past the deadline ({})", task.id, site, updateDeadline);
                return;
            }

            // Failed tasks are only logged; every site is asked again on the next scheduled run.
            if (task.isSucceeded()) {
                nextStep.accept(task.getResult());
            } else {
                log.warn("Couldn't fetch fresh vApp settings for site {}", site);
            }
        }
    }

    @EventListener(ContextRefreshedEvent.class)
    public void initialize() {
        // Starts immediately, with zero initial delay, and repeats with a fixed delay after each
        // refresh returns, not after its tasks finish.
        scheduler.scheduleWithFixedDelay(this::refresh, 0L, this.vappSettingsRefreshInterval,
                TimeUnit.MILLISECONDS);
    }
}
