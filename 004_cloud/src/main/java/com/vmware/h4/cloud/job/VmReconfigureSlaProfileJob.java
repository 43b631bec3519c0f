package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.VmReplicationsBySlaProfileNotFoundException;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.jobengine.JobExecution;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reconfigures every HBRSRV replication matched by SLA profile, org and id list. The results are
 * returned as they are.
 */
public class VmReconfigureSlaProfileJob extends MultiReplicationsReconfigureJob<List<SingleVmReplicationInfo>> {
    private static final Logger log = LoggerFactory.getLogger(VmReconfigureSlaProfileJob.class);

    protected final String slaProfileId;

    protected final String org;

    protected final List<String> replicationIds;

    /**
     * @param slaProfileId - refers to the SLA profile for which this logic is invoked.
     *                       Can be null, to support the case of no sla profile.
     * @param org          - Can reference to null.
     *                       If this is not null the logic will be narrowed to the vm replication instances under
     *                       that organisation.
     * @param replicationIds - reference to null, or a list of vm replication IDs (i.e. replication.id) which will narrow
     *                         the scope of the reconfigure logic to be applied.
     * @param settings     - the reconfigure settings to be applied for the respective vm replications.
     */
    public VmReconfigureSlaProfileJob(String slaProfileId,
                                      String org,
                                      List<String> replicationIds,
                                      C4ReplicationReconfigureSettings settings) {
        super(settings);
        this.slaProfileId = slaProfileId;
        this.org = org;
        this.replicationIds = replicationIds;
    }

    @Override
    protected List<SingleVmReplicationInfo> onReconfigureFinished(JobExecution<List<SingleVmReplicationInfo>> jobExecution,
                                                                  List<SingleVmReplicationInfo> results) {
        return results;
    }

    @Override
    protected List<VmReplication> getVmReplications() {
        List<VmReplication> replications = null;
        // With a profile, the repository query is scoped by admin rights and the current owner. An
        // id list then narrows the result, and ids outside the profile are dropped silently.
        if (slaProfileId != null) {
            if (org != null) {
                replications = vmReplicationRepo.findBySlaProfileIdAndOrg(
                        securityHolder.isAdmin(), currentOwner(), slaProfileId, org);
            } else {
                replications = vmReplicationRepo.findBySlaProfileId(securityHolder.isAdmin(), currentOwner(), slaProfileId);
            }
            if (replicationIds != null) {
                replications = replications.stream().filter(rep -> replicationIds.contains(rep.id)).collect(Collectors.toList());
            }
        } else {
            // Without a profile, the org is ignored and the ids are required; null yields an empty
            // list, which leads to the exception below. Ids that are not found are skipped.
            replications = replicationIds == null
                    ? Collections.emptyList()
                    : replicationIds.stream().map(id -> vmReplicationRepo.findById(id, currentOwner(), securityHolder.isAdmin()))
                    .filter(optrep -> optrep.isPresent())
                    .map(optrep -> optrep.get())
                    .collect(Collectors.toList());
        }

        // Only HBRSRV replications are kept. The warning below is logged even when there are no
        // H4DM replications.
        Map<DataEngine, List<VmReplication>> groupedReplications = replications.stream()
                .collect(Collectors.groupingBy(r -> r.dataEngine));
        replications = groupedReplications.getOrDefault(DataEngine.HBRSRV, Collections.emptyList());

        log.warn("Skipping H4DM based replications {}", groupedReplications.get(DataEngine.H4DM));

        // An empty list throws here, and this includes the case where every match was H4DM.
        if (replications.isEmpty()) {
            String replicationIdsAsString = replicationIds == null ? null : String.join(",", replicationIds);

            log.warn("No replications found for given criteria: slaProfileId={}, org={}, replicationIds={}", slaProfileId, org, replicationIdsAsString);
            throw new VmReplicationsBySlaProfileNotFoundException(slaProfileId, org, replicationIdsAsString);
        }

        return replications;
    }
}
