/*
 * Collects vApp and vApp template settings from one site. With no spec, the vApp ids and
 * template-to-catalog-item map for the whole site come from the repository; otherwise the spec
 * supplies them. Peers at API version 4.6 or later get an asynchronous task with vApps, templates
 * and catalog items kept apart. Older peers get one synchronous call with vApps and templates
 * merged, run under the job toucher. A null response, or one without source settings, becomes an
 * empty response.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.peer.VappSettings;
import com.vmware.h4.cloud.api.model.peer.VappSettingsResponse;
import com.vmware.h4.cloud.model.PeerVappSettingsRefreshSpec;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.repo.VappReplicationRepo;
import com.vmware.h4.common.job.JobToucher;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Collects settings of vApps and vApp templates from a site.
 */
public class VappSettingsRefreshJob extends C4BaseJob implements Job<VappSettingsResponse> {

    private static final Logger log = LoggerFactory.getLogger(VappSettingsRefreshJob.class);

    @Autowired
    protected VappReplicationRepo vappRepo;

    @Autowired
    protected JobToucher jobToucher;

    /**
     * Defaults to 300000 when the property is not set, and is applied to the peer client acquired
     * in execute.
     */
    @Value("${vcd.vapp.settings.timeout:300000}")
    protected int vappSettingsRefreshTimeout;

    protected final String site;
    protected final PeerVappSettingsRefreshSpec spec;

    public VappSettingsRefreshJob(String site, PeerVappSettingsRefreshSpec spec) {
        this.site = site;
        this.spec = spec;
    }

    @Override
    public VappSettingsResponse execute(JobExecution<VappSettingsResponse> context) {

        final Set<String> vapps = spec == null
                ? vappRepo.allVappIdsBySite(site)
                : spec.vappIds;

        // Keys are template ids; values are optional catalog item ids.
        final Map<String, Optional<String>> items = spec == null
                ? vappRepo.allSourceCatItemsAndTemplateIdsBySite(site)
                : spec.templateIdToCatalogItemIds;

        log.debug("Collecting settings from site {} for {} vApps and {} catalog items (holding the vApp templates).",
                site, vapps.size(), items.size());

        // With nothing to query, an empty response is returned and no peer connection is opened.
        if (vapps.isEmpty() && items.isEmpty()) {
            return finish(Collections.emptySet());
        }

        try (PeerClient peer = peerConnector.acquire(site, s -> s.withTimeout(vappSettingsRefreshTimeout))) {
            if (ApiVersion.isValidSince("4.6", peer.apiVersion)) {
                Set<String> templates = items.keySet();
                // Templates without a catalog item id are still sent as templates, but add nothing
                // to the catalog item set.
                Set<String> catItems = items.values().stream().filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet());

                C4ApiTask<VappSettingsResponse> task = peer.listVappSettings(vapps, templates, catItems);
                return peerStep(context, site, task, 99, this::finish);
            }
            else {
                // Older peers take a single id set, so catalog item ids are not sent at all.
                Set<String> vappAndTemplates = new HashSet<>(vapps);
                vappAndTemplates.addAll(items.keySet());

                // the synchronous call runs while the job is being touched
                return jobToucher.run(context, () -> finish(peer.listVappSettings(vappAndTemplates)));
            }
        }
    }

    /**
     * Normalises a null response, or one without source settings, to an empty settings set so
     * callers never see null.
     */
    protected VappSettingsResponse finish(VappSettingsResponse vappSettingsResponse) {
        if (vappSettingsResponse == null || vappSettingsResponse.sourceSettings == null) {
            return finish(Collections.emptySet());
        }
        return vappSettingsResponse;
    }

    protected VappSettingsResponse finish(Set<VappSettings> vappSettings) {
        return new VappSettingsResponse(vappSettings);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("__private_vappSettingsRefresh", "Vapp", null, true, null);
    }
}
