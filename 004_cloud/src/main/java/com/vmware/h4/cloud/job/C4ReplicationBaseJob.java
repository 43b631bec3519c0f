/*
 * Shared groundwork for replication jobs. It loads VM and vApp replication records for the calling
 * user, works out who owns a replication, and checks requests against vCloud and peer state. Those
 * checks cover VDCs, storage profiles, RPO and retention limits, licensing, remote sessions and
 * source-org policy. It builds source VM details and disk placements from vCenter manager and
 * reservation data. It chains asynchronous steps through JobExecution, next-step callbacks and
 * timed re-polls. The injected repositories and caches are shared by all subclasses, and
 * securityHolder's admin flag picks between the admin and tenant path in several methods.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.DestinationOrgAdvancedRetentionRulesPolicyViolation;
import com.vmware.h4.cloud.api.exceptions.DestinationOrgMPITPolicyViolation;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateIndependentDiskException;
import com.vmware.h4.cloud.api.exceptions.RemoteAuthenticationRequired;
import com.vmware.h4.cloud.api.exceptions.RpoPolicyViolationException;
import com.vmware.h4.cloud.api.exceptions.SourceOrgDisabledForMigrationsException;
import com.vmware.h4.cloud.api.exceptions.SourceOrgDisabledForProtectionsException;
import com.vmware.h4.cloud.api.exceptions.StorageProfileIsDisabledException;
import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VirtualDCDisabledException;
import com.vmware.h4.cloud.api.exceptions.VirtualDCNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.C4SessionDetails;
import com.vmware.h4.cloud.api.model.NetworkInfo;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.VappDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.VmStartupInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicDescriptor;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmSourceInfo;
import com.vmware.h4.cloud.api.spaf.NetworkQuery;
import com.vmware.h4.cloud.h4dm.DmReplicationHelper;
import com.vmware.h4.cloud.h4dm.DmReplicationStateProvider;
import com.vmware.h4.cloud.model.ReservationResult;
import com.vmware.h4.cloud.model.SourceVmInfo;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VcloudSeedVm;
import com.vmware.h4.cloud.model.VdcInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.PeerUserDetails;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.peer.api.SourceVmDetails;
import com.vmware.h4.cloud.peer.api.VmSpec;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.repo.ColdMigrationRepo;
import com.vmware.h4.cloud.repo.ReplicationPolicyRepo;
import com.vmware.h4.cloud.repo.VappReplicationRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.ReplicationStateProvider;
import com.vmware.h4.cloud.service.RetentionPolicyService;
import com.vmware.h4.cloud.service.RtVmService;
import com.vmware.h4.cloud.service.SlaProfileService;
import com.vmware.h4.cloud.session.SessionService;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.cloud.vcloud.VcloudComputePolicyCache;
import com.vmware.h4.cloud.vcloud.VcloudDatastoreCache;
import com.vmware.h4.cloud.vcloud.VcloudStorageProfileCache;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.RemoteServiceNotLicensedException;
import com.vmware.h4.exceptions.common.ServiceNotLicensedException;
import com.vmware.h4.exceptions.common.StorageProfileNotFoundException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.replication.destination.BulkUpdateIndependentDiskRequest;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.api.replication.destination.UpdateIndependentDiskRequest;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminOrgVdcStorageProfileRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVdcRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.VdcType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.exception.TimeoutException;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.orm.ObjectOptimisticLockingFailureException;

/**
 * Base class for replication jobs; subclasses use the protected Spring-injected repositories,
 * caches and services, and the connectors and job helpers it gets from C4BaseJob.
 */
public class C4ReplicationBaseJob extends C4BaseJob {
    private static final Logger log = LoggerFactory.getLogger(C4ReplicationBaseJob.class);

    @Autowired protected VmReplicationRepo vmReplicationRepo;
    @Autowired protected VappReplicationRepo vappReplicationRepo;
    @Autowired protected TaskRepo<?,?> taskRepo;
    @Autowired protected SessionService sessionService;
    @Autowired protected C4SecurityHolder securityHolder;
    @Autowired protected ReplicationStateProvider replicationStateProvider;
    @Autowired protected ReplicationPolicyRepo policyRepo;
    @Autowired protected VcloudStorageProfileCache storageProfileCache;
    @Autowired protected VcloudComputePolicyCache computePolicyCache;
    @Autowired protected VcloudDatastoreCache datastoreCache;
    @Autowired protected VcSiteRepo vcSiteRepo;
    @Autowired protected LocalVcloudInventoryService vcloudInventoryService;
    @Autowired protected DmReplicationHelper dmReplicationHelper;
    @Autowired protected DmReplicationStateProvider dmReplicationStateProvider;
    @Autowired protected SlaProfileService slaProfileService;
    @Autowired protected RetentionPolicyService retentionPolicyService;
    @Autowired protected RtVmService rtVmService;
    @Autowired protected ColdMigrationRepo coldMigrationRepo;

    /**
     * Milliseconds between two checks of an RT VM condition in waitRtVmCondition; defaults to
     * 5000.
     */
    @Value("${vcd.rt.vms.condition.poll:5000}")
    protected int rtVmConditionPoll;
    /**
     * Total milliseconds waitRtVmCondition may spend before it throws TimeoutException; with the
     * defaults of 60000 and 5000 that allows roughly a dozen checks.
     */
    @Value("${vcd.rt.vms.condition.timeout:60000}")
    protected int rtVmConditionTimeout;

    /**
     * Passes the caller's principal and admin flag to the repository, and turns an empty result
     * into VmReplicationNotFoundException, so callers never receive null.
     */
    protected VmReplication vmReplication(String c4ReplicationId) {
        return vmReplicationRepo.findById(c4ReplicationId,
                                          securityHolder.getPrincipal(),
                                          securityHolder.isAdmin()).orElseThrow(
                () -> new VmReplicationNotFoundException(c4ReplicationId));
    }

    /**
     * Merges the stored VmReplication with live ReplicationInfo. It resolves storage policy ids to
     * names, placement and sizing policy ids to names, and datastore morefs to locations, and adds
     * the recovered vApp id. The result is then sanitized according to the caller's admin flag. A
     * missing replication fails before any cache lookup.
     */
    protected SingleVmReplicationInfo singleVmReplicationInfo(String c4VmReplicationId,
                                                              ReplicationInfo replicationInfo) {
        VmReplication replication = vmReplication(c4VmReplicationId);

        VcloudStorageProfileCache.ReplicationStoragePolicyNames spNames =
                storageProfileCache.getReplicationStoragePolicyNames(replication);
        VcloudDatastoreCache.ReplicationDatastoreLocation replicationDsLocations = datastoreCache.getReplicationDatastoreLocation(replication);
        return replication.toVmReplicationInfo(replicationInfo.isPaused,
                                               new VmReplicationSettings(replicationInfo.settings, replication.templateSettings),
                                               replicationInfo.sourceState,
                                               replicationInfo.destinationState,
                                               replicationInfo.dataConnectionState,
                                               replicationInfo.overallHealth,
                                               vappReplicationRepo.findRecoveredVappId(replication.vappReplicationId),
                                               spNames.idToName,
                                               computePolicyCache.getPlacementPolicyName(replication.placementPolicy),
                                               computePolicyCache.getSizingPolicyName(replication.sizingPolicy),
                                               replicationDsLocations.moIdToLocation).sanitized(securityHolder.isAdmin());
    }

    /**
     * Loads the parent vApp replication by its id alone, without the principal and admin scoping
     * that vmReplication applies, and throws VAppReplicationNotFoundException when it is absent.
     */
    protected VappReplication getVappReplicationInfo(VmReplication replication) {
        return vappReplicationRepo.findById(replication.vappReplicationId).orElseThrow(() ->
                new VAppReplicationNotFoundException(replication.vappReplicationId));
    }

    /**
     * A non-admin caller is always the owner. For an admin, the owner is built from the source org
     * and site when the repository marks the replication as a vCenter replication, and from the
     * destination org and site otherwise.
     */
    protected String replicationOwner(VmReplication replication) {
        if (!securityHolder.isAdmin()) {
            return securityHolder.getPrincipal();
        } else if (vmReplicationRepo.isVcenterReplication(replication.id)) {
            return OwnerUtils.buildOwner(replication.sourceInfo.org, replication.sourceInfo.site);
        } else {
            return OwnerUtils.buildOwner(replication.destinationInfo.org, replication.destinationInfo.site);
        }
    }

    /**
     * Unlike the VM variant there is no vCenter branch: for admins the owner always comes from the
     * vApp replication's destination org and site.
     */
    protected String replicationOwner(VappReplication replication) {
        if (!securityHolder.isAdmin()) {
            return securityHolder.getPrincipal();
        }
        return OwnerUtils.buildOwner(replication.destination.org, replication.destination.site);
    }

    /**
     * Convenience overload that never applies the provider-VDC filter.
     */
    protected VdcInfo getVdcInfo(UUID vdcId, boolean includeNetworks) {
      return getVdcInfo(vdcId,includeNetworks,false);
    }

    /**
     * Resolves an org VDC in several steps. It looks the VDC up with an admin query, rejects it if
     * it is hidden by the provider-VDC filter or disabled, then loads the full VdcType and
     * optionally its networks. A VDC hidden by the filter raises the same
     * VirtualDCNotFoundException as a missing one, so callers cannot tell the two apart. Because
     * the filter check runs before the enabled check, a filtered-out disabled VDC reports
     * not-found rather than disabled.
     */
    protected VdcInfo getVdcInfo(UUID vdcId, boolean includeNetworks, boolean applyPvdcFilter) {
      Optional<QueryResultAdminVdcRecordType> recordType =
          vcloudInventoryService.findFirstAdmin(QueryType.ADMIN_ORGVDC, QueryFormat.IDRECORDS, "id==" + vdcId);

      if (!recordType.isPresent()) {
        throw new VirtualDCNotFoundException(vdcId.toString());
      }
      // The thin-provisioning flag comes from the admin query record, not from the VdcType fetched
      // later.
      boolean isThinProvEnabled = recordType.get().isIsThinProvisioned();
      // The filter applies only when it is enabled in runtime config and the caller also asks for
      // it. The provider VDC URN is reduced to its id before the membership check against the
      // configured set.
      if (runtimeConfig.isPvdcFilterEnabled() && applyPvdcFilter &&
          !runtimeConfig.getPvdcFilter().contains(VcdApiUtil.urn2id(recordType.get().getProviderVdc()))) {
        log.warn("oVDC {} is not visible based on the service's pVDC configuration.", vdcId);
        throw new VirtualDCNotFoundException(vdcId.toString());
      }
      if (!recordType.get().isIsEnabled()) {
        throw new VirtualDCDisabledException(recordType.get().getName(), vdcId.toString());
      }
      final UUID orgId;
      final String orgName = recordType.get().getOrgName();
      orgId = VcdApiUtil.urn2uuid(recordType.get().getOrg());
        final VdcType vdc;
        // Admins read the VDC through an admin connection and tenants through their own; in both
        // cases the client is closed by try-with-resources once the VDC is read.
        if (securityHolder.isAdmin()) {
            try (VcloudClient vcdAdmin = vcloudConnector.acquireAdmin()) {
                vdc = vcdAdmin.getVdc(vdcId);
            }
        } else {
            try (VcloudClient vcd = vcloudConnector.acquire()) {
                vdc = vcd.getVdc(vdcId);
            }
        }
        // Defaults to an empty list rather than null, so VdcInfo always gets a usable network
        // collection when networks are not requested.
        List<NetworkInfo> networks = Collections.emptyList();
        if (includeNetworks) {
            networks = vcloudInventoryService.listNetworks(vdcId, new NetworkQuery()).items;
        }
        return new VdcInfo(vdc, orgId, orgName, networks, isThinProvEnabled);
    }

    /**
     * A peer-authenticated request passes only when its peer site string exactly equals
     * sourceSite. Without peer details, a site known to vcSiteRepo passes directly. Any other site
     * must appear among the sites already authenticated in the caller's session.
     */
    protected void validateRemoteSession(String sourceSite) {
        Optional<PeerUserDetails> peerDetails = securityHolder.getOptionalPeerUserDetails();
        if (peerDetails.isPresent()) {
            if (!peerDetails.get().peerSite.equals(sourceSite)) {
                log.warn("Peer {} is performing an unauthorized operation!", peerDetails.get());
                throw new NotAuthenticatedException();
            }
        } else {
            if (!vcSiteRepo.exists(sourceSite)) {
                // the source site must be one of the sites authenticated in the current session
                C4SessionDetails c4SessionDetails = sessionService.get();
                // Collects only the site names from the session's authenticated sites so the
                // lookup below is a set membership test.
                Set<String> extendedSites =
                        c4SessionDetails.authenticatedSites.stream().map(s -> s.site).collect(Collectors.toSet());
                if (!extendedSites.contains(sourceSite)) {
                    throw new RemoteAuthenticationRequired();
                }
            }
        }
    }
  /**
   * Requires a non-blank id. A blank id raises StorageProfileNotFoundException carrying that blank
   * value.
   */
  public void validateStorageProfile(String storageProfileId, UUID vdcId) {
    if (StringUtils.isBlank(storageProfileId)) {
      // storage profile ID is required.
      throw new StorageProfileNotFoundException(storageProfileId);
    }
    // In a vCloud query filter ';' means AND, so with id "p1" and a VDC the filter becomes
    // "id==p1;vdc==<vdcId>". A null vdcId leaves only the id condition, so a profile in any VDC is
    // accepted.
    String filter ="id==" + storageProfileId;
    if (vdcId != null)
        filter += ";vdc==" + vdcId;
    Optional<QueryResultAdminOrgVdcStorageProfileRecordType> storageProfile =
            vcloudInventoryService.findFirstAdmin(QueryType.ADMIN_ORGVDC_STORAGEPROFILE, QueryFormat.IDRECORDS, filter);
    if (!storageProfile.isPresent()) {
      throw new StorageProfileNotFoundException(storageProfileId);
    }
    // A profile that exists but is disabled fails with its name rather than its id.
    if (!storageProfile.get().isIsEnabled()) {
      throw new StorageProfileIsDisabledException(storageProfile.get().getName());
    }
  }

    /**
     * Non-positive RPO values skip the check. With minRpo 15: a wanted RPO of 5 throws, 15 passes
     * because the comparison is strict, and 0 passes.
     */
    protected void validateRpo(int wantedRpo,
                               ReplicationPolicyInfo policy) {
        if (policy.minRpo > wantedRpo && wantedRpo > 0) {
            throw new RpoPolicyViolationException(wantedRpo,
                                                  policy.minRpo,
                                                  policy.displayName,
                                                  runtimeConfig.localSite(),
                                                  policy.id);
        }
    }

    /**
     * A null policy, null rules or an empty rule list are all accepted without any check.
     */
    protected void validateRetentionRules(RetentionPolicy retentionPolicy,
                                          ReplicationPolicyInfo policy) {
        if (retentionPolicy == null || retentionPolicy.rules == null || retentionPolicy.rules.isEmpty()) return;
        // More than one rule counts as advanced retention. It needs allowAdvancedRetentionRules to
        // be true, with null treated like false, and it must pass the service's own rule
        // validation. A single rule skips both checks.
        if (retentionPolicy.rules.size() > 1) {
            if (policy.allowAdvancedRetentionRules == null || !policy.allowAdvancedRetentionRules) {
                throw new DestinationOrgAdvancedRetentionRulesPolicyViolation(
                        policy.displayName, runtimeConfig.localSite(), policy.id);
            }
            retentionPolicyService.validateRetentionRules(retentionPolicy);
        }
        // The instance count is always checked for non-empty rules. With maxInstances 24, a policy
        // needing 25 instances throws, while exactly 24 passes.
        int wantedInstances = retentionPolicyService.wantedInstances(retentionPolicy);
        if (wantedInstances > policy.maxInstances) {
            throw new DestinationOrgMPITPolicyViolation(
                    wantedInstances, policy.displayName, runtimeConfig.localSite(), policy.maxInstances, policy.id);
        }
    }

    /**
     * A destination that is the local site or a known vCenter site is checked against this
     * service's license. Any other site is asked for its license over a peer connection.
     */
    protected void validatedNewDestinationIsLicensed(String newDestinationSite) {
        if (runtimeConfig.isLocalSite(newDestinationSite) || vcSiteRepo.exists(newDestinationSite)) {
            // local validation
            if (!runtimeConfig.isLicensed()) {
                log.error("The service is not licensed. Enter a valid license key and then try to reverse the replication again.");
                throw new ServiceNotLicensedException();
            }
        } else {
            // remote validation
            try (SystemSession system = new SystemSession();
                 PeerClient peer = peerConnector.acquire(newDestinationSite)) {
                if (!peer.getLicenseInfo().isLicensed) {
                    log.error("Remote service is not licensed. Enter a valid license key at site {} and then try to reverse the replication again.",
                              newDestinationSite);
                    throw new RemoteServiceNotLicensedException(newDestinationSite);
                }
            }
        }
    }

    /**
     * Returns true only when the delete succeeds. A constraint violation, an optimistic-lock
     * conflict or an empty-result error all return false, so a false result can also mean the
     * record was already gone.
     */
    protected boolean deleteVappReplicationIfEmpty(String replicationId) {
        try {
            vappReplicationRepo.delete(replicationId);
            return true;
        } catch (DataIntegrityViolationException | ObjectOptimisticLockingFailureException | EmptyResultDataAccessException e) {
            // nothing to do here. The replication still contains other underlying vm replications.
            return false;
        }
    }

    /**
     * @return source VM details with all fields populated that are used in the replication workflow.
     */
    protected SourceVmDetails resolveVcVm(ReplicationSource.VcSourceVm sourceVm, String owner) {
        // The VM is read from the manager through a client acquired for the given owner, and that
        // client is closed before any parsing starts.
        final VmInfo vmInfo;
        try (ManagerClient client = managerConnector.acquire(owner)) {
            vmInfo = client.getVm(sourceVm.site, sourceVm.vcUuid, sourceVm.vmId);
        }
        String hardwareVersion = vmInfo.hardwareVersion;
        // Strips the "vmx-" prefix so "vmx-19" becomes 19. A value that still does not parse, such
        // as "vmx-abc", is logged and leaves the default of 8.
        if (hardwareVersion.startsWith("vmx-")) {
            hardwareVersion = hardwareVersion.substring(4);
        }
        int hwVersion = 8; // Default to 8 in case we fail to parse the version from H4Manager
        try {
            hwVersion = Integer.parseInt(hardwareVersion);
        } catch (NumberFormatException e) {
            log.warn("Unable to determine source VM hardware version for VM: {}. VmInfo returned by h4manager: {}", sourceVm, vmInfo);
        }
        // When no vApp name is supplied, the source VM's own name is used for all the vApp name
        // fields below.
        String vappName = sourceVm.vappName != null ? sourceVm.vappName : vmInfo.name;

        // Use VM startup info from the source VM, if passed
        VmStartupInfo vmStartupInfo = sourceVm.vmStartupInfo;

        Integer primaryNicIndex = null;
        List<VmNicDescriptor> nics = null;
        // Both values stay null when the VM reports no NICs. Otherwise the first NIC in the list
        // is treated as primary.
        if (vmInfo.nics != null && !vmInfo.nics.isEmpty()) {
            // Only the last 2 digits of the NIC key are used
            primaryNicIndex = vmInfo.nics.get(0).nicKey % 100;
            nics = vmInfo.nics.stream()
                    .map(nic -> new VmNicDescriptor(nic.nicKey % 100, null, null, Boolean.TRUE.equals(nic.isConnected), nic.macAddress,
                            null, null, null, null))
                    .collect(Collectors.toList());
        }

        // Assembles the details mainly from the manager's VmInfo and the request. Fields with no
        // vCenter counterpart are passed as null, empty maps or empty lists, and the parsed
        // hardware version is used in two places.
        return new SourceVmDetails(new VmSourceInfo(sourceVm.site,
                                                    null,
                                                    null,
                                                    null,
                                                    vappName,
                                                    vappName,
                                                    false,
                                                    null,
                                                    null),
                                   new VappDescriptor(vappName,
                                                      null,
                                                      Collections.emptyMap(),
                                                      Collections.emptyList(),
                                                      null,
                                                      null,
                                                      null),
                                   new SourceVmInfo(vappName,
                                                    vappName,
                                                    sourceVm.vcUuid,
                                                    sourceVm.vmId,
                                                    vmInfo.name,
                                                    null,
                                                    null,
                                                    hwVersion,
                                                    null,
                                                    false),
                                   vmStartupInfo != null ? vmStartupInfo : new VmStartupInfo(0, "powerOn", 0, "powerOff", 0),
                                   Collections.emptyMap(),
                                   hwVersion,
                                   primaryNicIndex,
                                   nics,
                                   vmInfo.disks,
                                   new VmSpec(null, null, null, null, vmInfo.numCoresPerSocket, vmInfo.cpus, null, (long) vmInfo.memory),
                                   Collections.emptyList());
    }

    /**
     * Starts the source-VM-details task on the source peer. peerStep then tracks it, moving job
     * progress toward progressTo and handing the SourceVmDetails to nextStep.
     */
    protected SingleVmReplicationInfo getSourceVmDetails(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                         int progressTo,
                                                         String sourceSite,
                                                         String vmId,
                                                         ReplicationListener.NextStep<SingleVmReplicationInfo, SourceVmDetails> nextStep) {
        // The peer client is closed by try-with-resources when this method returns.
        try (PeerClient client = peerConnector.acquire(sourceSite)) {
            C4ApiTask<SourceVmDetails> task = client.peer.sourceVmDetails(vmId);
            return peerStep(jobExecution, sourceSite, task, progressTo, nextStep);
        }
    }

    /**
     * Reads the policy the source peer has assigned to the source org. A migration needs
     * allowOutgoingMigrations, and a protection needs allowOutgoingProtections. Only the flag
     * matching isMigration is checked on each call.
     */
    protected void validateSourcePolicy(String sourceOrgName, String site, boolean isMigration) {
        try (PeerClient client = peerConnector.acquire(site)) {
            ReplicationPolicyInfo sourcePolicy = client.peer.getAssignedPolicy(sourceOrgName);

            if (isMigration && !sourcePolicy.allowOutgoingMigrations) {
                throw new SourceOrgDisabledForMigrationsException(site, sourcePolicy.displayName, sourcePolicy.id);
            }

            if (!isMigration && !sourcePolicy.allowOutgoingProtections) {
                throw new SourceOrgDisabledForProtectionsException(site, sourcePolicy.displayName, sourcePolicy.id);
            }
        }
    }

    /**
     * A failed conversion never fails the job here; each failure is recorded as a warning and the
     * flow continues with nextStep(null).
     */
    protected <R> R convertIndependentDiskToThin(JobExecution<R> jobExecution,
                                              String diskId,
                                              String replicationId,
                                              String vimServerUuid,
                                              String independentDiskVmMoref,
                                              long reservationSizeInBytes,
                                              ReplicationListener.NextStep<R, Void> nextStep) {
        log.debug("Converting the independent disk {} ({}) to be thin provisioned.", diskId, replicationId);
        final ApiTask<Void> resizeTask;

        // The bulk request wraps a single disk update built from the vCenter UUID, the independent
        // disk's VM moref and the reservation size.
        try (ManagerClient mgr = managerConnector.acquireAdmin()) {
            resizeTask = mgr.updateIndependentDisk(
                    new BulkUpdateIndependentDiskRequest(List.of(
                            new UpdateIndependentDiskRequest(vimServerUuid,
                                                             independentDiskVmMoref,
                                                             reservationSizeInBytes))));
        } catch (Exception e) {
            log.warn("Failed to convert the independent disk {} ({}) to be thin provisioned.", diskId, replicationId, e);
            jobExecution.onWarning(new FailedToUpdateIndependentDiskException(diskId), e);
            return nextStep.nextStep(null);
        }

        log.debug("Waiting for resize independent disk task {}", resizeTask.id);

        // Progress advances by 5 from its current value when the resize task completes.
        return nextStep(jobExecution,
                        resizeTask,
                        jobExecution.getProgress() + 5,
                        nextStep,
                        e -> {
                            log.warn("Failed to convert the independent disk {} ({}) to be thin provisioned.", diskId, replicationId, e);
                            jobExecution.onWarning(new FailedToUpdateIndependentDiskException(diskId), e);
                            jobEngine.resume(jobExecution, je -> nextStep.nextStep(null));
                        });
    }

    /**
     * Places either freshly reserved disks or the disks of an existing seed VM. The choice of
     * datastore must match updateVmReplicationDatastore, which makes the same seed-or-reservation
     * choice. reservationResult is read in both branches, so it is required even when a seed VM is
     * given.
     */
    protected ReplicationPlacement getReplicationPlacement(VmReplication replication,
                                                           VcloudSeedVm seedVm,
                                                           ReservationResult reservationResult) {

        List<DiskPlacement> diskPlacements = null;

        if (seedVm == null) {
            // Without a seed VM, each reserved disk gets a path under a folder named after the
            // replication. For example, replication id "r1" and disk "disk-0.vmdk" give
            // "r1/disk-0.vmdk".
            diskPlacements = reservationResult.diskPlacements
                    .stream()
                    .map(d -> new DiskPlacement(d.diskKey,
                                                d.datastoreMoId,
                                                // the disk path is prefixed with the replicationId
                                                replication.id + "/" + d.diskName,
                                                false,
                                                storageProfileCache.getStorageProfileMoref(reservationResult.vimServerId, d.policyId),
                                                null))
                    .collect(Collectors.toList());
        } else {
            // With a seed VM, its existing disk placements are kept and only their storage profile
            // ids are swapped for the morefs known on the reservation's vCenter server.
            diskPlacements = seedVm.seedDisks.stream()
                                             .map(d -> d.withStorageProfileId(storageProfileCache.getStorageProfileMoref(reservationResult.vimServerId,
                                                                                                                         d.storageProfileId)))
                                             .collect(Collectors.toList());
        }

        // The VM-level datastore comes from the seed VM when present, but the VM-level storage
        // profile always comes from the reservation.
        ReplicationPlacement placement = new ReplicationPlacement(seedVm != null ? seedVm.datastoreMoId : reservationResult.datastoreMoref,
                                                                  replication.id,
                                                                  reservationResult.vimServerUuid,
                                                                  diskPlacements,
                                                                  false,
                                                                  storageProfileCache.getStorageProfileMoref(reservationResult.vimServerId,
                                                                                                             reservationResult.storageProfileId));

        return placement;
    }

    /**
     * Stores the vCenter server, datastore and disk placements chosen for a VM replication. The
     * datastore comes from the seed VM when present, otherwise from the reservation.
     */
    protected void updateVmReplicationDatastore(String vmReplicationId,
                                                VcloudSeedVm seedVm,
                                                ReservationResult reservationResult,
                                                boolean independentDisk) {
        vmReplicationRepo.updateDatastore(reservationResult.vimServerId,
                                          reservationResult.vimServerUuid,
                                          seedVm != null ? seedVm.datastoreId : reservationResult.datastoreId,
                                          seedVm != null ? seedVm.datastoreMoId : reservationResult.datastoreMoref,
                                          independentDisk ? reservationResult.vmMoref : null,
                                          independentDisk ? null : reservationResult.vcdPlacementObjectId,
                                          reservationResult.storageProfileId,
                                          vmReplicationId,
                                          reservationResult.diskPlacements);
    }

    /**
     * Records the start time once, so the timeout covers the whole wait rather than each
     * individual poll.
     */
    protected SingleVmReplicationInfo waitRtVmCondition(String vmId,
                                                        Supplier<Boolean> condition,
                                                        Supplier<SingleVmReplicationInfo> whenDone,
                                                        JobExecution<SingleVmReplicationInfo> jobExecution) {
        long pollStart = System.currentTimeMillis();
        return waitRtVmCondition(vmId, pollStart, condition, whenDone, jobExecution);
    }

    /**
     * Each call checks the timeout, then the condition. If the condition does not hold, it
     * schedules itself again after rtVmConditionPoll milliseconds, passing the same pollingSince
     * forward.
     */
    private SingleVmReplicationInfo waitRtVmCondition(String vmId,
                                                      long pollingSince,
                                                      Supplier<Boolean> condition,
                                                      Supplier<SingleVmReplicationInfo> whenDone,
                                                      JobExecution<SingleVmReplicationInfo> jobExecution) {
        log.debug("Waiting for the RT VM {} to refresh", vmId);
        // The timeout is checked before the condition, so a condition that only becomes true after
        // rtVmConditionTimeout has passed still ends in TimeoutException.
        if ((System.currentTimeMillis() - pollingSince) >= rtVmConditionTimeout) {
            throw new TimeoutException("Could not wait for the RT VM '" + vmId + "' to refresh.");
        }
        if (condition.get()) {
            log.debug("Condition met for RT VM {}", vmId);
            // whenDone supplies the job's result once the condition holds.
            return whenDone.get();
        } else {
            // The retry goes through runAfter with the same job execution, so the next check
            // happens after the poll delay.
            return runAfter(rtVmConditionPoll,
                            jobExecution,
                            (j) -> waitRtVmCondition(vmId, pollingSince, condition, whenDone, jobExecution));
        }
    }
}
