/*
 * Computes the CPU, memory and storage used by ongoing VM replications that target the local site.
 * It first totals them per destination org VDC, then rolls those totals up per provider VDC.
 * Hardware figures come from one bulk manager call keyed by manager replication id. They are
 * joined to replication rows from the repository, which are filtered by the caller's principal and
 * admin flag. The provider VDC view reuses the org VDC map and matches it against each provider
 * VDC's org VDC references, fetched through an admin vCloud client.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.cloud.api.model.VirtualDCBase;
import com.vmware.h4.cloud.api.model.replication.OrgVdcUsageSummary;
import com.vmware.h4.cloud.api.model.replication.PvdcUsageSummary;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.projection.VmReplicationDestinationProjection;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.VdcReferencesType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalResourcesSummaryService {
    private static final Logger log = LoggerFactory.getLogger(LocalResourcesSummaryService.class);

    @Autowired
    protected C4SecurityHolder securityHolder;

    @Autowired
    protected ManagerConnector managerConnector;

    @Autowired
    protected VmReplicationRepo vmReplicationRepo;

    @Autowired
    protected LocalVcloudInventoryService localVcloudInventoryService;

    @Autowired
    protected VcloudConnector vcloudConnector;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    /**
     * Builds a map keyed by destination org VDC id. Each pass reads the current totals, adds this
     * replication's hardware, and replaces the map entry with a new summary. For example, two VMs
     * in one VDC with 2 and 4 CPUs end as one entry with 6 CPUs.
     */
    protected Map<UUID, OrgVdcUsageSummary> orgVdcsResourcesSummariesImpl(
            Optional<Set<String>> sourceSites) {
        Map<String, VirtualHardware> allVirtualHardwares;
        try (ManagerClient mgr = managerConnector.acquireAdmin()) {
            // Both filters are empty, so hardware for every replication arrives in one call and
            // each lookup below is a map get. Try-with-resources closes the manager client before
            // the repository query runs.
            allVirtualHardwares = mgr.bulkVirtualHardware(Optional.empty(), Optional.empty());
        }

        String owner = securityHolder.getPrincipal();
        boolean isAdmin = securityHolder.isAdmin();

        // The owner and admin flag go to the query, which selects ongoing replications whose
        // destination is the local site, optionally limited to the given source sites.
        List<VmReplicationDestinationProjection> ongoingVmReplications =
                vmReplicationRepo.findOngoingVmReplicationDestinationInfos(sourceSites,
                        runtimeConfig.localSite(), owner, isAdmin);

        Map<UUID, OrgVdcUsageSummary> orgVdcIdToSummary = new HashMap<>();
        for (VmReplicationDestinationProjection vmReplication : ongoingVmReplications) {
            // Zero totals are seeded only the first time a VDC id appears; later passes start from
            // the accumulated totals.
            OrgVdcUsageSummary summary =
                    orgVdcIdToSummary.computeIfAbsent(vmReplication.getDestinationVdcId(),
                            k -> new OrgVdcUsageSummary(vmReplication.getDestinationVdcId(),
                                    vmReplication.getDestinationVdcName(),
                                    vmReplication.getDestinationOrg(), 0, 0, 0));

            Integer cpus = summary.cpus;
            Integer memoryMB = summary.memoryMB;
            Integer storageMB = summary.storageMB;

            VirtualHardware virtualHardware =
                    allVirtualHardwares.get(vmReplication.getManagerReplicationId());

            // A replication counts only when its hardware was returned and all four fields differ
            // from VirtualHardware.EMPTY. Otherwise it adds nothing and is only traced.
            // coresPerSocket is checked here but never summed.
            boolean areAllVirtualHardwareFieldsInitialized =
                    virtualHardware != null
                    && virtualHardware.cpus != VirtualHardware.EMPTY.cpus
                    && ObjectUtils.notEqual(virtualHardware.coresPerSocket,
                            VirtualHardware.EMPTY.coresPerSocket)
                    && virtualHardware.memoryMB != VirtualHardware.EMPTY.memoryMB
                    && ObjectUtils.notEqual(virtualHardware.storageMB,
                            VirtualHardware.EMPTY.storageMB);
            if (areAllVirtualHardwareFieldsInitialized) {
                // Templates add storage only. A template with 2 CPUs, 4096 MB memory and 10240 MB
                // storage raises only storageMB, by 10240.
                if (!vmReplication.getIsTemplate()) {
                    cpus += virtualHardware.cpus;
                    memoryMB += virtualHardware.memoryMB;
                }

                storageMB += virtualHardware.storageMB;
            } else {
                log.trace("Virtual hardware of vm replication {} not included "
                        + "in usage summary for org vdc {} since one or more "
                        + "fields were uninitialized.",
                        vmReplication.getManagerReplicationId(),
                        vmReplication.getDestinationVdcId());
            }

            // The new summary replaces the old entry and carries this row's VDC name and org.
            OrgVdcUsageSummary summaryWithAccumulatedResources = new OrgVdcUsageSummary(
                    vmReplication.getDestinationVdcId(),
                    vmReplication.getDestinationVdcName(),
                    vmReplication.getDestinationOrg(),
                    cpus,
                    memoryMB,
                    storageMB);
            orgVdcIdToSummary.put(vmReplication.getDestinationVdcId(),
                    summaryWithAccumulatedResources);
        }

        return orgVdcIdToSummary;
    }

    /**
     * The list order follows HashMap iteration and has no defined order.
     */
    public List<OrgVdcUsageSummary> orgVdcsResourcesSummaries(Optional<Set<String>> sourceSites) {
        return new ArrayList<>(orgVdcsResourcesSummariesImpl(sourceSites).values());
    }

    /**
     * Provider VDCs with no org VDC in the usage map are left out of the result.
     */
    public List<PvdcUsageSummary> pVdcsResourcesSummaries(Optional<Set<String>> sourceSites) {
        Map<UUID, OrgVdcUsageSummary> orgVdcIdToSummary = orgVdcsResourcesSummariesImpl(sourceSites);

        List<VirtualDCBase> pVdcs = localVcloudInventoryService.browseProviderVdcs();
        List<PvdcUsageSummary> providerVdcIdToSummary = new ArrayList<>();

        try (VcloudClient client = vcloudConnector.acquireAdmin()) {
            for (VirtualDCBase pVdc : pVdcs) {
                Integer cpus = 0;
                Integer memoryMB = 0;
                Integer storageMB = 0;
                boolean isPvdcUsed = false;
                // One vCloud request per provider VDC, all made on the single admin client opened
                // above.
                VdcReferencesType orgVdcs = client.getOrgVdcsFromPvdc(pVdc.id);

                // If there are no Org Vdcs in this Pvdc, just skip it
                if (orgVdcs == null || orgVdcs.getVdcReference() == null) {
                    continue;
                }

                // Calculate the resource usage of Pvdc based on the resource usage of Org Vdcs
                for (ReferenceType orgVdc : orgVdcs.getVdcReference()) {
                    OrgVdcUsageSummary orgVdcSummary =
                            orgVdcIdToSummary.get(UUID.fromString(VcdApiUtil.urn2id(orgVdc.getId())));
                    if (orgVdcSummary != null) {
                        cpus += orgVdcSummary.cpus;
                        memoryMB += orgVdcSummary.memoryMB;
                        storageMB += orgVdcSummary.storageMB;
                        isPvdcUsed = true;
                    }
                }

                // The flag, not the totals, decides inclusion. A provider VDC whose matched org
                // VDCs all sum to zero is still listed.
                if (isPvdcUsed) {
                    providerVdcIdToSummary.add(
                            new PvdcUsageSummary(pVdc.id, pVdc.name, cpus, memoryMB, storageMB));
                }
            }
        }

        return providerVdcIdToSummary;
    }
}
