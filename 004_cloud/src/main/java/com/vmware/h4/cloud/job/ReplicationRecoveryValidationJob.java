/*
 * Runs a batch of pre-recovery checks over a set of VM replications and returns their combined
 * results for one recovery type. execute loads the replications and their manager-side records
 * once, then hands that list and map to each check in a fixed order, reporting progress between
 * them. Each check collects its own results and catches its own exceptions, turning a failure into
 * a single "incomplete" warning rather than aborting the job. The recovery type decides which
 * guest customization and network settings are read, and whether instances or source-site
 * reachability are checked.
 */
package com.vmware.h4.cloud.job;

import static com.vmware.h4.common.api.validation.RecoveryType.FAILOVER;
import static com.vmware.h4.common.api.validation.RecoveryType.MIGRATE;
import static com.vmware.h4.common.api.validation.RecoveryType.TEST_FAILOVER;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.cloud.api.exceptions.PlacementPolicyNotFound;
import com.vmware.h4.cloud.api.exceptions.SizingPolicyNotFound;
import com.vmware.h4.cloud.api.exceptions.StorageProfileIsDisabledException;
import com.vmware.h4.cloud.api.model.NetworkInfo;
import com.vmware.h4.cloud.api.model.StorageProfile;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings.OrgVdcNetwork;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings.VAppNetworkMapping;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vm.ReplicationDiskInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VdcInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.peer.PeerStateRepo;
import com.vmware.h4.cloud.replication.LocalVmReplicationService;
import com.vmware.h4.cloud.util.NetworkingUtil;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult.ValidationType;
import com.vmware.h4.common.util.ValidationUtil;
import com.vmware.h4.exceptions.common.IncompleteValidationException;
import com.vmware.h4.exceptions.common.MissingRequiredPropertyException;
import com.vmware.h4.exceptions.common.RemoteSiteNotAvailableException;
import com.vmware.h4.exceptions.common.StorageProfileNotFoundException;
import com.vmware.h4.exceptions.common.VappNetworkIsNotPresentInVdcException;
import com.vmware.h4.exceptions.common.VmToolsNotInstalledException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.exceptions.NoInstancesAvailable;
import com.vmware.h4.replicator.api.inventory.VmToolsInfo;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Every check returns SUCCESS, WARN or FAILURE results keyed by replication id. Those built from a
 * caught exception carry a null resource id.
 */
public class ReplicationRecoveryValidationJob extends C4ReplicationBaseJob implements Job<Set<ValidationResult>> {

  @Autowired
  protected LocalVmReplicationService vmReplicationService;
  @Autowired
  protected PeerStateRepo peerStateRepo;

  @Autowired
  protected PeerRepo peerRepo;

  /**
   * Ids of the VM replications to validate. The guest customization step sends these ids straight
   * to the bulk settings lookup rather than the ids of the replications actually found.
   */
  protected final Set<String> vmReplicationIds;

  /**
   * Selects failover versus test-failover settings and which of the instance and source-site
   * checks run.
   */
  protected final RecoveryType recoveryType;

  public ReplicationRecoveryValidationJob(Set<String> vmReplicationIds, RecoveryType recoveryType) {
    this.vmReplicationIds = vmReplicationIds;
    this.recoveryType = recoveryType;
  }

  @Override
  public Set<ValidationResult> execute(JobExecution<Set<ValidationResult>> jobExecution) {
    Set<ValidationResult> results = new HashSet<>();
    // The lookup is scoped to the current owner unless the caller is an admin, so ids the caller
    // cannot see simply drop out of every later check.
    List<VmReplication> reps = vmReplicationRepo
        .findAllByIds(vmReplicationIds, currentOwner(), securityHolder.isAdmin());
    Map<String, ReplicationInfo> h4Replications;
    try (ManagerClient manager = managerConnector.acquire()) {
      // The manager connection is closed once the records are fetched; the map is then the only
      // manager snapshot the checks share. Collectors.toMap would throw on two records with the
      // same id, and nothing in execute catches that.
      Set<String> h4Ids = reps.stream().map(r -> r.managerReplicationId).collect(Collectors.toSet());
      h4Replications =
          manager.listReplications(h4Ids).stream().collect(Collectors.toMap(r -> r.id, Function.identity()));
    }
    // Progress values rise from 5 to 99 between steps, and the job touches the execution inside
    // the longer loops.
    jobExecution.onProgress(5);
    results.addAll(validateGuestCustomization(jobExecution, reps, h4Replications));
    jobExecution.onProgress(20);
    results.addAll(validateStoragePolicy(reps));
    jobExecution.onProgress(40);
    results.addAll(validateSizingPolicy(reps));
    jobExecution.onProgress(60);
    results.addAll(validatePlacementPolicy(reps));
    jobExecution.onProgress(70);
    results.addAll(validateNetworkSettings(jobExecution, reps));
    jobExecution.onProgress(90);
    // Failover and test failover need a replicated instance at the destination. Migrate instead
    // needs the source side reachable, so the two checks never run together.
    if (FAILOVER == this.recoveryType || TEST_FAILOVER == this.recoveryType) {
      results.addAll(validateInstances(reps, h4Replications));
    }
    if (MIGRATE == this.recoveryType) {
      results.addAll(validateSourceSiteUp(reps, h4Replications));
    }
    jobExecution.onProgress(99);
    // The combined set goes through ValidationUtil.squashResults before it is returned.
    return ValidationUtil.squashResults(results);
  }

  private Set<ValidationResult> validateGuestCustomization(JobExecution<?> jobExecution,
      List<VmReplication> replications, Map<String, ReplicationInfo> h4Replications) {
    Set<ValidationResult> results = new HashSet<>();
    try {
      // Settings come back keyed by VM replication id. Each id is mapped to its manager id and
      // then to the manager record, which the tools check needs.
      Map<String, VmReplicationGuestCustomizationSettings> replIdToSettings = vmReplicationService
          .getBulkEffectiveGuestCustomization(new ArrayList<>(vmReplicationIds));
      Map<String, String> repIdToH4RepId = replications.stream()
          .collect(Collectors.toMap(r -> r.id, r -> r.managerReplicationId));
      replIdToSettings.forEach((replId, guestCustomizationSettings) -> {
        jobExecution.touch();
        // FAILOVER and MIGRATE read failoverSettings and TEST_FAILOVER reads failoverTestSettings.
        // Any other type adds nothing for that replication.
        if (FAILOVER == this.recoveryType || MIGRATE == this.recoveryType) {
          results.addAll(validateGuestCustomizationSettings(replId, guestCustomizationSettings.failoverSettings,
              h4Replications.get(repIdToH4RepId.get(replId))));
        } else if (TEST_FAILOVER == this.recoveryType) {
          results.addAll(
              validateGuestCustomizationSettings(replId, guestCustomizationSettings.failoverTestSettings,
                  h4Replications.get(repIdToH4RepId.get(replId))));
        }
      });
    } catch (Exception e) {
      // One exception here drops the results gathered so far in this step and leaves a single
      // COMPUTER_NAME incomplete warning.
      results.add(incompleteValidationWarning(ValidationResult.ValidationType.COMPUTER_NAME));
    }
    return results;
  }

  private Set<ValidationResult> validateGuestCustomizationSettings(String replId,
      VmGuestCustomizationSettings guestCustomizationSettings, ReplicationInfo h4Replication) {

    Set<ValidationResult> results = new HashSet<>();
    // Only explicitly enabled customization is checked; a null flag counts as disabled and yields
    // no result.
    if (Boolean.TRUE.equals(guestCustomizationSettings.enabled)) {
      try {
        if (StringUtils.isBlank(guestCustomizationSettings.computerName)) {
          results.add(validationWarn(ValidationType.COMPUTER_NAME, replId,
              Set.of(new ApiError(new MissingRequiredPropertyException("computerName"), null))));
        } else {
          results.add(validationSuccess(ValidationType.COMPUTER_NAME, replId));
        }

        // tools
        try (ManagerClient manager = managerConnector.acquire()) {
          // The tools version is read from the source VM through the manager record. If that
          // record is missing, the dereference throws and the outer catch reports an incomplete
          // COMPUTER_NAME warning. An UnsupportedOperationException from the manager is swallowed,
          // so no SRC_VM_TOOLS result is produced at all.
          VmToolsInfo toolsInfo = manager.getVmToolsInfo(h4Replication.settings.sourceLocation.site,
              h4Replication.settings.vcId, h4Replication.settings.vmId);

          // A null or non-positive version, such as 0, counts as tools not installed and gives a
          // WARN.
          if (toolsInfo.version != null && toolsInfo.version > 0) {
            results.add(validationSuccess(ValidationType.SRC_VM_TOOLS, replId));
          } else {
            results.add(validationWarn(ValidationType.SRC_VM_TOOLS, replId,
                Set.of(new ApiError(new VmToolsNotInstalledException(), null))));
          }
        } catch (com.vmware.h4.exceptions.common.UnsupportedOperationException ignore) {
        }
      } catch (Exception e) {
        // The computer name result added above stays in the set alongside this incomplete warning.
        results.add(incompleteValidationWarning(ValidationResult.ValidationType.COMPUTER_NAME));
      }
    }
    return results;
  }

  protected List<ValidationResult> validateStoragePolicy(List<VmReplication> replications) {
    List<ValidationResult> results = new ArrayList<>();
    try {
      // Storage profiles are fetched once per destination VDC and merged into one map by profile
      // id. Replications that share a VDC therefore cost a single inventory call.
      Set<UUID> orgVdcs =
          replications.stream().map(r -> r.destinationInfo.vdcId).collect(Collectors.toSet());
      Map<String, StorageProfile> storageProfilesById = new HashMap<>();
      orgVdcs.forEach(vdc -> storageProfilesById.putAll(
          this.vcloudInventoryService.browseStorageProfiles(vdc).stream()
              .collect(Collectors.toMap(sp -> sp.id, Function.identity()))));
      // Each replication yields one result for its own profile plus one per disk. A VM with two
      // disks gives three PLACEMENT results, which may mix success and failure.
      for (VmReplication replication : replications) {
        results.add(validateReplicationStorageProfile(replication.storageProfile,
            storageProfilesById.get(replication.storageProfile), replication.id));
        for (ReplicationDiskInfo disk : replication.replicationDisks) {
          results.add(validateReplicationStorageProfile(disk.storageProfile,
              storageProfilesById.get(disk.storageProfile), replication.id));
        }
      }
    } catch (Exception e) {
      // Storage problems, including this incomplete warning, are reported under the PLACEMENT
      // type.
      results.add(incompleteValidationWarning(ValidationResult.ValidationType.PLACEMENT));
    }
    return results;
  }

  protected List<ValidationResult> validateInstances(List<VmReplication> replications,
      Map<String, ReplicationInfo> h4Replications) {
    List<ValidationResult> results = new ArrayList<>();
    try {
      // The state provider joins each replication with its manager record and gives the
      // destination state the check reads.
      for (SingleVmReplicationInfo replication : this.replicationStateProvider.withState(replications, h4Replications)) {
        boolean hasDestinationState = replication.destinationState != null;
        boolean hasInstances = hasDestinationState && replication.destinationState.latestInstance != null;
        
        // Three cases are possible. With a latest instance the result is SUCCESS with no errors.
        // With a destination state but no instance it is FAILURE with NoInstancesAvailable. With
        // no destination state at all it is FAILURE with an IllegalStateException naming
        // "destinationState".
        results.add(new ValidationResult(
            System.currentTimeMillis(),
            (hasInstances ? ValidationResult.Result.SUCCESS : ValidationResult.Result.FAILURE).toString(),
            hasInstances
                ? Collections.emptySet()
                : hasDestinationState
                    ? Set.of(new ApiError(new NoInstancesAvailable(), null))
                    : Set.of(new ApiError(
                        new com.vmware.h4.manager.api.exceptions.IllegalStateException("destinationState", null), null)),
            ValidationResult.ValidationType.INSTANCES.toString(),
            replication.id));
      }
    } catch (Exception e) {
      results.add(incompleteValidationWarning(ValidationResult.ValidationType.INSTANCES));
    }
    return results;
  }

  /**
   * A missing profile, where the map lookup gave null, fails with the requested name. A profile
   * that exists but is disabled fails with its own name. Otherwise the result is SUCCESS.
   */
  protected ValidationResult validateReplicationStorageProfile(String repStorageProfile, StorageProfile foundStorageProfile,
      String replicationId) {
    Throwable e = null;
    if (foundStorageProfile == null) {
      e = new StorageProfileNotFoundException(repStorageProfile);
    } else if (!foundStorageProfile.enabled) {
      e = new StorageProfileIsDisabledException(foundStorageProfile.name);
    }
    return e == null
        ? validationSuccess(ValidationType.PLACEMENT, replicationId)
        : validationFail(ValidationType.PLACEMENT, replicationId,
            Set.of(new ApiError((GenericServerException) e, null)));
  }

  /**
   * Placement and sizing run the same check and differ only in which policy is read and which
   * error is built.
   */
  protected List<ValidationResult> validatePlacementPolicy(List<VmReplication> replications) {
    return validateComputePolicy(replications, false,
        p -> new ApiError(new PlacementPolicyNotFound(p.toString()), null));
  }

  protected List<ValidationResult> validateSizingPolicy(List<VmReplication> replications) {
    return validateComputePolicy(replications, true,
        p -> new ApiError(new SizingPolicyNotFound(p.toString()), null));
  }

  /**
   * Both policy kinds report under the PLACEMENT validation type. A missing policy is a WARN, not
   * a FAILURE.
   */
  protected List<ValidationResult> validateComputePolicy(List<VmReplication> replications, boolean isSizing,
      Function<UUID, ApiError> errorCreator) {
    Function<VmReplication, UUID> policyExtractor = rep -> isSizing ? rep.sizingPolicy : rep.placementPolicy;
    List<ValidationResult> results = new ArrayList<>();
    try {
      Set<UUID> vdcs = replications.stream().map(r -> r.destinationInfo.vdcId).collect(Collectors.toSet());
      // For each destination VDC, the policy references the inventory returns are turned from URNs
      // into plain id strings. This lets them be compared with the UUID string form of the
      // replication's policy.
      Map<UUID, Set<String>> policiesByVdc = vdcs.stream()
          .map(vdc -> Map.entry(vdc,
              this.vcloudInventoryService.findComputePolicyReferences(vdc, isSizing).stream()
                  .map(ref -> VcdApiUtil.urn2id(ref.id)).collect(Collectors.toSet())))
          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

      for (VmReplication replication : replications) {
        UUID replicationPolicy = policyExtractor.apply(replication);
        // A VDC absent from the map gives an empty set, so any non-null policy there is reported
        // missing.
        Set<String> foundPolicies =
            policiesByVdc.getOrDefault(replication.destinationInfo.vdcId, Collections.emptySet());
        // A replication with no policy set always succeeds. For example, a sizing policy UUID
        // whose string is not among its VDC's ids gives a WARN carrying SizingPolicyNotFound with
        // that UUID.
        if (replicationPolicy != null && !foundPolicies.contains(replicationPolicy.toString())) {
          results.add(new ValidationResult(
              System.currentTimeMillis(),
              String.valueOf(ValidationResult.Result.WARN),
              Set.of(errorCreator.apply(policyExtractor.apply(replication))),
              ValidationResult.ValidationType.PLACEMENT.toString(),
              replication.id));
        } else {
          results.add(new ValidationResult(
              System.currentTimeMillis(),
              String.valueOf(ValidationResult.Result.SUCCESS),
              Collections.emptySet(),
              ValidationResult.ValidationType.PLACEMENT.toString(),
              replication.id));
        }
      }
    } catch (Exception e) {
      results.add(incompleteValidationWarning(ValidationResult.ValidationType.PLACEMENT));
    }
    return results;
  }

  protected List<ValidationResult> validateSourceSiteUp(List<VmReplication> replications,
      Map<String, ReplicationInfo> h4Replications) {
    List<ValidationResult> results = new ArrayList<>();
    try {
      Set<String> sourceSites = replications.stream().map(r -> r.sourceInfo.site).collect(Collectors.toSet());
      // Replicators are listed once for all source sites. A replicator counts as online when its
      // state has no outgoing communication error.
      Set<UUID> onlineReplicators = findOnlineReplicators(sourceSites);
      Set<String> onlineCloudSites = peerStateRepo.findOnlinePeers();

      for (VmReplication replication : replications) {
        String sourceSite = replication.sourceInfo.site;
        // A replication whose manager record is absent throws here, and the step ends with one
        // incomplete SRC_SITE_UP warning.
        UUID sourceReplicator = h4Replications.get(replication.managerReplicationId).settings.sourceLocation.replicatorId;
        boolean isUp = onlineReplicators.contains(sourceReplicator);
        // Cloud-to-cloud replications also need their source site among the online peers. With the
        // replicator online but the peer offline, the result is FAILURE with
        // RemoteSiteNotAvailableException.
        if (replication.type == VmReplication.ReplicationType.C2C) {
          isUp &= onlineCloudSites.contains(sourceSite);
        }
        results.add(new ValidationResult(
            System.currentTimeMillis(),
            (isUp ? ValidationResult.Result.SUCCESS : ValidationResult.Result.FAILURE).toString(),
            isUp
                ? Collections.emptySet()
                : Set.of(new ApiError(new RemoteSiteNotAvailableException(sourceSite), null)),
            ValidationResult.ValidationType.SRC_SITE_UP.toString(),
            replication.id));
      }

    } catch (Exception e) {
      results.add(incompleteValidationWarning(ValidationResult.ValidationType.SRC_SITE_UP));
    }
    return results;
  }

  protected Set<ValidationResult> validateNetworkSettings(JobExecution<?> jobExecution,
      List<VmReplication> vmReplications) {
    Set<ValidationResult> results = new HashSet<>();
    try {
      // Several VMs can belong to one vApp replication, so vApp-level data is loaded once per
      // distinct vApp id.
      Set<String> distinctVappReplIds = vmReplications.stream()
          .map(vmR -> vmR.vappReplicationId)
          .collect(Collectors.toSet());
      Map<String, VappReplication> vappIdToDistinctVappReplications = new HashMap<>();
      Map<String, VdcInfo> vappIdToVdcInfo = new HashMap<>();
      Map<String, String> vappIdToDestVdcNetworkProviderType = new HashMap<>();
      // Each remote call is followed by a touch so the job keeps showing activity during slow
      // inventory calls. A vApp replication that cannot be found makes the Optional get throw and
      // ends the whole step.
      distinctVappReplIds.forEach(vappReplId -> {
        VappReplication vappReplication = getVappReplication(vappReplId);
        jobExecution.touch();
        vappIdToDistinctVappReplications.put(vappReplId, vappReplication);
        VdcInfo vdcInfo = getVdcInfo(vappReplication.destination.vdcId, true);
        jobExecution.touch();
        vappIdToVdcInfo.put(vappReplId, vdcInfo);
        String destVdcNetworkProviderType = vcloudInventoryService
            .getVdcsNetworkProviderAdmin(vappReplication.destination.vdcId);
        jobExecution.touch();
        vappIdToDestVdcNetworkProviderType.put(vappReplId, destVdcNetworkProviderType);
      });

      // This loop checks each VM against its vApp's cached VDC data. Network settings are still
      // read from the repository once per VM.
      vmReplications.forEach(vmR -> {
        String vappReplId = vmR.vappReplicationId;
        VappReplication vappReplication = vappIdToDistinctVappReplications.get(vappReplId);
        VdcInfo vdcInfo = vappIdToVdcInfo.get(vappReplId);
        String destVdcNetworkProviderType = vappIdToDestVdcNetworkProviderType.get(vappReplId);
        VAppReplicationNetworkSettings vAppReplicationNetworkSettings = vappReplicationRepo
            .getNetworkSettings(vappReplId);
        // Test failover reads the test network settings; every other type reads the failover
        // settings.
        List<VAppNetworkMapping> userEnteredNetworkMappings =
            (TEST_FAILOVER == this.recoveryType) ? vAppReplicationNetworkSettings.failoverTestSettings.vAppNetworkSettings.networkMappings
                : vAppReplicationNetworkSettings.failoverSettings.vAppNetworkSettings.networkMappings;
        List<VAppNetworkMapping> networkMappings = resolveNetworkMappings(vappReplication, userEnteredNetworkMappings);
        // When the default and user-entered mappings resolve to nothing, the bridged org VDC
        // networks are checked instead. Each one missing from the destination VDC adds a WARN.
        if (networkMappings.isEmpty()) {
          List<OrgVdcNetwork> orgVdcNetworks =
              (TEST_FAILOVER == this.recoveryType) ? vAppReplicationNetworkSettings.failoverTestSettings.vAppNetworkSettings.bridgeOrgVdcNetworks
                  : vAppReplicationNetworkSettings.failoverSettings.vAppNetworkSettings.bridgeOrgVdcNetworks;
          results.addAll(validateDestinationNetworksArePresentForOrgVdcNetworks(
              vdcInfo.networks, orgVdcNetworks, vmR.id));
        } else {
          results.addAll(validateDestinationNetworksArePresentForNetworkMappings(
              vdcInfo.networks, networkMappings, vmR.id));
        }
        // Only mappings whose destination network exists, or that have none, are passed on, keyed
        // by source network name. A duplicate source name, or a duplicate network name in the maps
        // below, makes toMap throw, which ends the step for all remaining VMs.
        final Map<String, VAppNetworkMapping> networkMappingsMap =
            networkMappings.stream()
                .filter(netw -> isDestNetworkPresentInVcd(vdcInfo.networks, netw))
                .collect(Collectors.toMap(settings -> settings.sourceNetworkName, Function.identity()));
        final Map<String, VAppNetworkDescriptor> sourceVappNetworksMap =
            vappReplication.descriptor.networks.stream()
                .collect(Collectors.toMap(network -> network.name, Function.identity()));
        final Map<String, NetworkInfo> destOrgVdcNetworksMap =
            vdcInfo.networks.stream().collect(Collectors.toMap(network -> network.name, Function.identity()));

        boolean isNetworkErrorPresent = false;
        // NetworkingUtil signals a problem by throwing GenericServerException, which becomes a
        // RECOVERY_SETTINGS warning for this VM. Other exception types reach the outer catch
        // instead.
        try {
          NetworkingUtil.validateVmNetworkSettings(vmR, networkMappingsMap, sourceVappNetworksMap,
              destOrgVdcNetworksMap, destVdcNetworkProviderType);
        } catch (GenericServerException exception) {
          isNetworkErrorPresent = true;
          results.add(validationWarn(ValidationType.RECOVERY_SETTINGS, vmR.id,
              Collections.singleton(new ApiError(exception, null))));
        }
        // A VM can get both a missing-network WARN from above and this SUCCESS, since the two
        // checks are independent.
        if (!isNetworkErrorPresent) {
          results.add(validationSuccess(ValidationType.RECOVERY_SETTINGS, vmR.id));
        }
      });
    } catch (Exception e) {
      // Results already collected for earlier VMs are kept beside this single incomplete warning.
      results.add(incompleteValidationWarning(ValidationResult.ValidationType.RECOVERY_SETTINGS));
    }
    return results;
  }

  private VappReplication getVappReplication(String vappReplId) {
    return this.vappReplicationRepo.findById(vappReplId)
        .get();
  }

  /**
   * The vApp replication's default mappings are combined with the user-entered ones by
   * NetworkingUtil. The result drives both the presence check and the per-VM validation.
   */
  private List<VAppNetworkMapping> resolveNetworkMappings(VappReplication vappReplication,
      List<VAppNetworkMapping> userEnteredNetworkMappings) {
    List<VAppNetworkMapping> defaultNetworkMappings =
        this.vappReplicationRepo.defaultNetworkMappings(vappReplication.id);
    return NetworkingUtil.resolveNetworkMappings(defaultNetworkMappings,
        userEnteredNetworkMappings);
  }

  /**
   * This looks up the mapping's destination org VDC network in the destination VDC's networks. A
   * mapping without a destination org VDC network always counts as present.
   */
  private boolean isDestNetworkPresentInVcd(List<NetworkInfo> vdcNetworks,
      VAppNetworkMapping networkMapping) {
    if (networkMapping.destinationOrgVdcNetwork != null) {
      return vdcNetworks.stream().anyMatch(n -> n.id.equals(networkMapping.destinationOrgVdcNetwork.id));
    }
    return true;
  }

  /**
   * Destination networks are compared by id against the VDC's network ids, but the warning names
   * the network. Mappings without a destination network are skipped.
   */
  private Set<ValidationResult> validateDestinationNetworksArePresentForNetworkMappings(
      List<NetworkInfo> vdcNetworks, List<VAppNetworkMapping> networkMappings,
      String validationResourceId) {

    Set<ValidationResult> results = new HashSet<>();
    Set<String> vcdNetworkIds = vdcNetworks.stream().map(vdcN -> vdcN.id).collect(Collectors.toSet());

    // A mapping that points to a network absent from the VDC adds its own WARN, so two missing
    // networks give two results for the same VM.
    networkMappings.forEach(networkMapping -> {
      if (networkMapping.destinationOrgVdcNetwork != null) {
        boolean foundMatchingId = vcdNetworkIds.contains(networkMapping.destinationOrgVdcNetwork.id);
        if (!foundMatchingId) {
          results.add(validationWarn(ValidationType.RECOVERY_SETTINGS, validationResourceId,
              Set.of(new ApiError(new VappNetworkIsNotPresentInVdcException(networkMapping.destinationOrgVdcNetwork.name), null))));
        }
      }
    });

    return results;
  }

  /**
   * Every bridged org VDC network is expected to exist in the destination VDC, matched by id.
   */
  private Set<ValidationResult> validateDestinationNetworksArePresentForOrgVdcNetworks(
      List<NetworkInfo> vdcNetworks, List<OrgVdcNetwork> orgVdcNetworks,
      String validationResourceId) {

    Set<ValidationResult> results = new HashSet<>();
    Set<String> vcdNetworkIds = vdcNetworks.stream().map(vdcN -> vdcN.id).collect(Collectors.toSet());

    orgVdcNetworks.forEach(orgVdcNetwork -> {
      boolean foundMatchingId = vcdNetworkIds.contains(orgVdcNetwork.id);
      if (!foundMatchingId) {
        results.add(validationWarn(ValidationType.RECOVERY_SETTINGS, validationResourceId,
            Set.of(new ApiError(new VappNetworkIsNotPresentInVdcException(orgVdcNetwork.name), null))));
      }
    });

    return results;
  }

  /**
   * The admin connection is used here, unlike the owner-scoped connection used for replication
   * lookups.
   */
  protected Set<UUID> findOnlineReplicators(Set<String> sourceSites) {
    try (ManagerClient manager = this.managerConnector.acquireAdmin()) {
      return manager.listReplicators(Optional.of(new ArrayList<>(sourceSites))).stream()
          .filter(rtr -> rtr.state.outgoingCommError == null)
          .map(rtr -> rtr.id)
          .collect(Collectors.toSet());
    }
  }

  /**
   * Results are timestamped when built, and the enum values are stored as their string form.
   */
  protected ValidationResult validationSuccess(ValidationType validationType, String resourceId) {
    return new ValidationResult(System.currentTimeMillis(), String.valueOf(ValidationResult.Result.SUCCESS),
        Collections.emptySet(), String.valueOf(validationType), resourceId);
  }

  protected ValidationResult validationFail(ValidationType validationType, String resourceId,
      Set<ApiError> errors) {
    return new ValidationResult(System.currentTimeMillis(), String.valueOf(ValidationResult.Result.FAILURE),
        errors, String.valueOf(validationType), resourceId);
  }

  protected ValidationResult validationWarn(ValidationType validationType, String resourceId,
      Set<ApiError> errors) {
    return new ValidationResult(System.currentTimeMillis(), String.valueOf(ValidationResult.Result.WARN),
        errors, String.valueOf(validationType), resourceId);
  }

  /**
   * The null resource id marks the result as belonging to a whole step, not to a single
   * replication.
   */
  protected ValidationResult incompleteValidationWarning(ValidationType validationType) {
    return validationWarn(validationType, null,
        Set.of(new ApiError(new IncompleteValidationException(), null)));
  }

  @Override
  public WorkflowInfo getWorkflowInfo() {
    // The workflow name adds the recovery type's jobType to a fixed prefix, so each recovery type
    // runs under its own name.
    return new WorkflowInfo("__private_bulkValidate" + this.recoveryType.jobType, "vmReplication", null, true,
            null);
  }
}
