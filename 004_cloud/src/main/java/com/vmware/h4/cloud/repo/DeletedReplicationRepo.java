/*
 * Reads deleted-replication records and maps them into report and lookup models, extending a
 * shared base repository with queries specific to DeletedReplicationEntity. The report methods
 * turn start and stop bounds given as epoch milliseconds into Dates. Each then chooses between an
 * org-scoped and an unscoped repository query and maps every row into a detail object. Lookups by
 * id return an Optional of DeletedReplicationInfo, built by the toDeletedReplicationInfo override.
 */
package com.vmware.h4.cloud.repo;

import com.vmware.h4.cloud.api.model.replication.vm.DeletedReplicationInfo;
import com.vmware.h4.cloud.model.ActivitySummaryDetails;
import com.vmware.h4.cloud.model.DeletedReplicationEntity;
import com.vmware.h4.cloud.model.DeletedReplicationRepository;
import com.vmware.h4.cloud.model.RpoComplianceReportReplicationDetails;
import com.vmware.h4.common.replication.BaseDeletedReplicationRepo;
import com.vmware.h4.common.util.ObjectUtil;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class DeletedReplicationRepo extends BaseDeletedReplicationRepo<DeletedReplicationEntity, DeletedReplicationInfo> {

    /**
     * Typed reference to the same repository passed to the base class, kept for the queries only
     * this subtype calls.
     */
    protected final DeletedReplicationRepository deletedRepo;

    public DeletedReplicationRepo(DeletedReplicationRepository deletedRepo) {
        super(deletedRepo);
        this.deletedRepo = deletedRepo;
    }

    /**
     * When ObjectUtil.isNotBlank accepts orgName, rows are limited to that destination org and
     * sanitize is passed to the query. Otherwise all replications stopped in the interval are
     * returned, and sanitize is not used. includeC2VReplications goes to both queries. Each row
     * becomes an ActivitySummaryDetails with its start time in milliseconds and a final flag of
     * false.
     */
    @Transactional(readOnly = true)
    public List<ActivitySummaryDetails> getActivitySummaryDetails(long stoppedAfter,
                                                                  long startedBefore,
                                                                  Optional<String> orgName,
                                                                  boolean sanitize,
                                                                  boolean includeC2VReplications) {
        return (ObjectUtil.isNotBlank(orgName) ?
                deletedRepo.findAllRepIdsAndSourceOrgByDestinationOrg(new Date(stoppedAfter), new Date(startedBefore), orgName.get(), sanitize, includeC2VReplications) :
                deletedRepo.findAllRepIdsStoppedInInterval(new Date(stoppedAfter), new Date(startedBefore), includeC2VReplications))
                .stream()
                .map(r -> new ActivitySummaryDetails(r.getId(),
                        r.getSourceOrg(),
                        r.getDestinationOrg(),
                        r.getManagerReplicationId(),
                        r.getStartTime().getTime(), false))
                .collect(Collectors.toList());
    }

    /**
     * Uses the same branching as getActivitySummaryDetails: with a destination org name, rows are
     * scoped to it and sanitize applies. Without one, the whole interval is read and sanitize is
     * ignored. Each row carries VM, vApp, site and org names plus its start time in milliseconds,
     * with the last flag set to false.
     */
    @Transactional(readOnly = true)
    public List<RpoComplianceReportReplicationDetails> getRpoComplianceReportReplicationDetails(
            long stoppedAfter,
            long startedBefore,
            Optional<String> destinationOrgName,
            boolean sanitize) {
        return (ObjectUtil.isNotBlank(destinationOrgName) ?
                deletedRepo.findAllRepIdsAndVmVappNameAndSourceSiteByDestinationOrg(new Date(stoppedAfter), new Date(startedBefore), destinationOrgName.get(), sanitize) :
                deletedRepo.findAllRepIdsAndVmVappNameAndSourceSite(new Date(stoppedAfter), new Date(startedBefore)))
                .stream()
                .map(r -> new RpoComplianceReportReplicationDetails(
                        r.getId(),
                        r.getVmName(),
                        r.getVmId(),
                        r.getVappName(),
                        r.getVappId(),
                        r.getSourceSite(),
                        r.getSourceOrg(),
                        r.getDestinationSite(),
                        r.getDestinationOrg(),
                        r.getManagerReplicationId(),
                        r.getStartTime().getTime(), false))
                .collect(Collectors.toList());
    }

    /**
     * Copies every entity field into the API model in constructor order. The start and delete
     * Dates are converted to epoch milliseconds.
     */
    @Override
    protected DeletedReplicationInfo toDeletedReplicationInfo(DeletedReplicationEntity entity) {
        return new DeletedReplicationInfo(
                entity.getId(),
                entity.getOwner(),
                entity.getStartedAt().getTime(),
                entity.getDeletedAt().getTime(),
                entity.getManagerReplicationId(),
                entity.getVmId(),
                entity.getVmName(),
                entity.getSourceVimServerUuid(),
                entity.getVappReplicationId(),
                entity.getSourceSite(),
                entity.getSourceOrg(),
                entity.getSourceVdcId(),
                entity.getSourceVdcName(),
                entity.getvAppId(),
                entity.getVappName(),
                entity.getStorageProfile(),
                entity.getVimServer(),
                entity.getVimServerUuid(),
                entity.getDatastore(),
                entity.getDatastoreMoref(),
                entity.getDestinationSite(),
                entity.getDestinationOrg(),
                entity.getDestinationVdcId(),
                entity.getDestinationVdcName(),
                entity.getRecoveryState(),
                entity.isMigration(),
                entity.isReversed(),
                entity.isFromVcenter(),
                entity.isToVcenter(),
                entity.getRtVmId()
        );
    }

    /**
     * Looks up by id, site and owner, converting a hit through toDeletedReplicationInfo. It
     * returns empty when the repository finds nothing.
     */
    public Optional<DeletedReplicationInfo> findByIdAndAnySiteAndOwner(String replicationId, String site, String owner) {
        return deletedRepo.findByIdAndAnySiteAndOwner(replicationId, site, owner).map(this::toDeletedReplicationInfo);
    }

    /**
     * Matches on the source site and source org. The isAdmin flag is passed to the repository
     * query, and a hit is mapped to DeletedReplicationInfo.
     */
    public Optional<DeletedReplicationInfo> findByIdAndSourceSiteAndSourceOrg(String replicationId, String sourceSite, String sourceOrg, boolean isAdmin) {
        return deletedRepo.findByIdAndSourceSiteAndSourceOrg(replicationId, sourceSite, sourceOrg, isAdmin)
                .map(this::toDeletedReplicationInfo);
    }

}
