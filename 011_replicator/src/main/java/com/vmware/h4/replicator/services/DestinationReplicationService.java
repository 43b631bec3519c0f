/*
 * Validates, stores and reads back the recovery settings (failover and test placements) of
 * destination replications, and turns the vCenter entity and storage profile ids in them into
 * display names. setRecoverySettings checks that each placement's ids exist in vCenter, then runs
 * the folder, resource pool, host, network and storage checks of
 * RecoverySettingsValidationService, then the permission checks, and saves only if every check
 * passed. Two validateFailoverPlacement overloads share these checks: one gathers every
 * ValidationError into a list for callers that report them, the other throws
 * InvalidRecoverySettingsException at the first failing check. Reads collect all ids from both
 * placements, resolve them with one ManagedEntityRefresher call plus one PBM storage profile
 * query, and copy the names back through the placements' with-methods.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.api.spaf.StorageProfileQuery;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationContext;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;
import com.vmware.h4.manager.api.exceptions.UnsupportedVirtualHardwareVersion;
import com.vmware.h4.replicator.api.exceptions.InvalidRecoverySettingsException;
import com.vmware.h4.replicator.api.inventory.StorageProfileInfo;
import com.vmware.h4.replicator.api.replication.ValidationError;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.DeviceNetworkMapping;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.h4.replicator.api.replication.destination.FailoverTestPlacement;
import com.vmware.h4.replicator.api.replication.destination.NetworkMappings;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.monitoring.vc.managedentity.ManagedEntityRefresher;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;
import com.vmware.h4.replicator.vc.PbmService;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.h4.replicator.vc.inventory.VcInventoryService;
import com.vmware.h4.replicator.vc.monitoring.ManagedEntityInfo;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

/**
 * Replication service implementation
 **/
@Service
public class DestinationReplicationService {
   private static Logger log = LoggerFactory.getLogger(DestinationReplicationService.class);

   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;

   @Autowired
   protected ManagedEntityRefresher managedEntityRefresher;

   @Autowired
   protected VcConnector vcConnector;

   @Autowired
   protected VcInventoryService vcInventoryService;

   @Autowired
   protected ApiErrorProvider apiErrorProvider;

   @Autowired
   protected ReplicatorSecurityHolder securityHolder;

   @Autowired
   protected PbmService pbmService;

   /**
    * Supplies the per-entity checks that both validateFailoverPlacement overloads and the
    * permission check call.
    */
   @Autowired
   protected RecoverySettingsValidationService recoverySettingsValidationService;

   /**
    * Validates and stores recovery settings for an existing replication
    * and returns the stored settings with entity names filled in.
    */
   public RecoverySettings setRecoverySettings(String replicationId, RecoverySettings recoverySettings) {
      // Cannot reference to non-existing moids
      DestinationReplicationInfo replication = destinationReplicationRepo.getDestinationReplicationInfo(replicationId);
      // The placement's vcId is the vCenter that the ids in the new settings are checked against.
      ReplicationPlacement replicationPlacement = destinationReplicationRepo.getReplicationPlacement(replicationId);
      // Both placements go through the throwing overload, so the first bad reference stops the
      // call; a null placement passed here returns without any check.
      validateFailoverPlacement(replication, replicationPlacement, recoverySettings.failoverPlacement);
      validateFailoverPlacement(replication, replicationPlacement, FailoverTestPlacement.toFailoverPlacement(recoverySettings.testPlacement));
      // Permissions are checked after existence and entity checks, so an unknown id is reported as
      // such and not as a permission error.
      failOnValidationError(validateRecoverySettingsPermissions(replicationPlacement.vcId, replicationId, recoverySettings));

      // Reached only when every check above passed, so invalid settings are never stored.
      destinationReplicationRepo.setRecoverySettings(replicationId, recoverySettings);
      // Re-reads from the repository and adds names, so the caller gets the stored state rather
      // than its own input.
      return getRecoverySettings(replicationId);
   }

   /**
    * Throws InvalidRecoverySettingsException naming an id that vCenter does not know; it checks
    * the folder, host, resource pool, default network and every mapped network id, but not
    * datastore or storage profile ids.
    */
   protected void validateFailoverPlacementRefsExist(String vcId, FailoverPlacement failoverPlacement) {
      Set<String> vcEntityIds = new HashSet<>();
      vcEntityIds.addAll(asList(failoverPlacement.vmFolder, failoverPlacement.host, failoverPlacement.resourcePool));
      if (failoverPlacement.networkMappings != null) {
         vcEntityIds.add(failoverPlacement.networkMappings.defaultNetwork);
         vcEntityIds.addAll(
               Optional.ofNullable(failoverPlacement.networkMappings.mappings)
                       .map(mpgs -> mpgs.stream().map(nm -> nm.networkId).collect(toList())).orElse(Collections.emptyList()));
      }
      // asList keeps nulls, so unset fields may have put a null into the set; dropping it keeps a
      // MoRef with a null id out of the query.
      vcEntityIds = vcEntityIds.stream().filter(id -> id != null).collect(toSet());

      List<ManagedObjectReference> moIds = vcEntityIds.stream().map(id -> new MoRef(ManagedEntity.class, id)).collect(toList());
      // try-with-resources releases the connection before the exception below can be thrown.
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {
         List<ManagedEntityInfo> foundEntities = managedEntityRefresher.refresh(vcConn.getSettings(), moIds);
         // Whatever remains after removing the returned morefs was not found, e.g. ids {f1, p1}
         // with only f1 returned leaves {p1}.
         vcEntityIds.removeAll(foundEntities.stream().map(e -> e.key.moref.getValue()).collect(toSet()));
      }
      if (!vcEntityIds.isEmpty()) {
         // Only one missing id is reported, and HashSet order decides which one.
         throw new InvalidRecoverySettingsException(vcEntityIds.iterator().next());
      }
   }

   /**
    * Returns silently when no source VM info is stored; otherwise throws
    * UnsupportedVirtualHardwareVersion if the pool cannot run the source VM's hardware version.
    */
   public void validateSourceVmVHV(String replicationId, String resourcePoolId) {
      DestinationReplicationInfo replicationInfo = destinationReplicationRepo.getDestinationReplicationInfo(replicationId);
      if (replicationInfo.sourceVmInfo == null) {
         // no source VM info to validate against
         return;
      }
      // Manager and vCenter come from the stored replication, not from the caller.
      validateSourceVmVHV(replicationInfo.managerId, replicationInfo.replicationPlacement.vcId, resourcePoolId, replicationInfo.sourceVmInfo.sourceVmVHV);
   }

   /**
    * Validate if virtual hardware version of the vm is supported by resource pool compute resource
    */
   private void validateSourceVmVHV(UUID managerId, String vcId, String resourcePoolId, String sourceVmVhv) {
      // check vhv of the vm compatible with resource pool
      try(VcConnection vc = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
         // Walks from the resource pool to its owning compute resource and on to that resource's
         // environment browser, the object that answers config option queries.
         ResourcePool resourcePool = vc.createStub(ResourcePool.class, resourcePoolId);
         ComputeResource computeResource = vc.createStub(ComputeResource.class, resourcePool.getOwner());
         EnvironmentBrowser environmentBrowser = vc.createStub(EnvironmentBrowser.class, computeResource.getEnvironmentBrowser());
         // The result is discarded; the call serves only as a check, since an unsupported version
         // key makes vSphere raise InvalidArgument.
         environmentBrowser.queryConfigOption(sourceVmVhv, null);
      } catch (InvalidArgument e) {
         // Only InvalidArgument is translated into the API exception carrying the version; any
         // other failure propagates unchanged.
         log.error("The resource pool " + resourcePoolId + " doesn't support " + sourceVmVhv, e);
         throw new UnsupportedVirtualHardwareVersion(sourceVmVhv);
      }
   }

   /**
    * Returns null when no settings are stored for the replication.
    */
   public RecoverySettings getRecoverySettings(String replicationId) {
      DestinationReplicationInfo replicationInfo = destinationReplicationRepo.getDestinationReplicationInfo(replicationId);
      RecoverySettings recoverySettings = destinationReplicationRepo.getRecoverySettings(replicationId);

      if (recoverySettings == null) {
         return null;
      }
      // Names are resolved through a monitoring connection for the replication's own manager and
      // vCenter.
      Map<String, String> nameMap = getRecoverySettingsNames(replicationInfo.managerId, replicationInfo.replicationPlacement.vcId, singletonList(recoverySettings));
      // The test placement is turned into a FailoverPlacement so the same enrichment applies, then
      // turned back.
      return recoverySettings
            .withFailoverPlacement(enrichFailoverPlacement(recoverySettings.failoverPlacement, nameMap))
            .withTestPlacement(FailoverTestPlacement.toFailoverTestPlacement(enrichFailoverPlacement(FailoverTestPlacement.toFailoverPlacement(recoverySettings.testPlacement), nameMap)));
   }

   /**
    * Builds one id-to-name map for a whole batch of settings, so callers with many replications
    * make one entity lookup and at most one PBM query.
    */
   public Map<String, String> getRecoverySettingsNames(UUID managerId, String vcId, List<RecoverySettings> recoverySettings) {
      VlsiSettings conSettings = vcConnector.acquireMonitoringSettings(managerId, vcId);
      Set<String> ids = new HashSet<>();
      recoverySettings.forEach(rs -> {
         addFailoverPlacementIds(ids, rs.failoverPlacement);
         addFailoverPlacementIds(ids, FailoverTestPlacement.toFailoverPlacement(rs.testPlacement));
      });
      // Entity ids come from both placements and include datastore ids; storage profile ids are
      // resolved separately below.
      List<ManagedObjectReference> moIds = ids.stream().map(id -> new MoRef(ManagedEntity.class, id)).collect(toList());
      List<ManagedEntityInfo> managedEntityInfos = managedEntityRefresher.refresh(conSettings, moIds);
      // Keys are the moref values, so the map can be indexed by the same ids that were collected.
      Map<String, String> result = managedEntityInfos.stream().collect(toMap(m -> m.key.moref.getValue(), m -> m.name));
      List<String> storageProfileIds = new ArrayList<>();
      // Storage profile ids are taken from the failover placement only, and blank ids are skipped.
      recoverySettings.forEach(r -> {
         if (r.failoverPlacement != null && r.failoverPlacement.storageProfileSettings != null
               && StringUtils.isNotBlank(r.failoverPlacement.storageProfileSettings.storageProfileId)) {
            storageProfileIds.add(r.failoverPlacement.storageProfileSettings.storageProfileId);
         }
      });
      // The PBM query is skipped when no profile id was found.
      if (!storageProfileIds.isEmpty()) {
         StorageProfileQuery storageProfileQuery = new StorageProfileQuery().withIds(storageProfileIds);
         QueryResult<StorageProfileInfo> storageProfileQueryResult = pbmService.getStorageProfiles(Optional.of(managerId), vcId, storageProfileQuery);
         // Profile names go into the same map under uniqueId, so getName resolves profile ids and
         // entity ids alike.
         storageProfileQueryResult.items.forEach(storageProfileInfo -> result.put(storageProfileInfo.uniqueId, storageProfileInfo.name));
      }
      return result;
   }

   /**
    * Adds names of entities (e.g vm folders,networks etc) in settings based on it's ids
    * Note that not all moref types names could be retrieved, in this case the name of the entity will be null.
    */
   public RecoverySettings withNames(String vcId, RecoverySettings recoverySettings) {
      // The manager id comes from the security holder, unlike getRecoverySettings, which takes it
      // from the stored replication.
      Map<String, String> nameMap = getRecoverySettingsNames(securityHolder.getManagerId(), vcId, singletonList(recoverySettings));
      return withNames(recoverySettings, nameMap);
   }

   /**
    * Makes no remote calls; any id missing from nameMap gets a null name.
    */
   public RecoverySettings withNames(RecoverySettings recoverySettings, Map<String, String> nameMap) {

      return recoverySettings
            .withFailoverPlacement(enrichFailoverPlacement(recoverySettings.failoverPlacement, nameMap))
            .withTestPlacement(FailoverTestPlacement.toFailoverTestPlacement(enrichFailoverPlacement(FailoverTestPlacement.toFailoverPlacement(recoverySettings.testPlacement), nameMap)));
   }

   /**
    * Only persists the reload flag as true; nothing in this class reads or clears it.
    */
   public void markReplicationForReload(String replicationId) {
      destinationReplicationRepo.updateRequireReloadFlag(replicationId, true);
   }

   /**
    * Validates given recovery settings against given replicationPlacement
    * Failover placements that are null won't be validated
    */
   public List<ValidationError> validateRecoverySettings(String replicationId, ReplicationPlacement replicationPlacement, RecoverySettings recoverySettings) {
      // Errors from both placements are joined, failover first, without throwing, so a caller can
      // show every problem at once.
      List<ValidationError> result = new ArrayList<>();
      if (recoverySettings.failoverPlacement != null) {
         result.addAll(validateFailoverPlacement(replicationId, replicationPlacement, recoverySettings.failoverPlacement));
      }
      if (recoverySettings.testPlacement != null) {
         result.addAll(validateFailoverPlacement(replicationId, replicationPlacement, FailoverTestPlacement.toFailoverPlacement(recoverySettings.testPlacement)));
      }
      return result;
   }

   /**
    * The collecting overload runs the permission check first and does not check that ids exist;
    * every check runs even when earlier ones fail, and the manager id comes from the security
    * holder.
    */
   protected List<ValidationError> validateFailoverPlacement(String replicationId, ReplicationPlacement replicationPlacement, FailoverPlacement failoverPlacement) {
      return Stream.of(
            convertToValidationError(recoverySettingsValidationService.validateFailoverPlacementPermissions(replicationPlacement.vcId, replicationId, failoverPlacement)),
            convertToValidationError(recoverySettingsValidationService.validateRecoveryVmFolder(replicationId, replicationPlacement, failoverPlacement)),
            convertToValidationError(recoverySettingsValidationService.validateRecoveryResPool(replicationId, securityHolder.getManagerId(), replicationPlacement, failoverPlacement)),
            convertToValidationError(recoverySettingsValidationService.validateRecoveryHost(replicationId, replicationPlacement.vcId, failoverPlacement)),
            convertToValidationError(recoverySettingsValidationService.validateRecoveryNetworks(replicationId, replicationPlacement.vcId, failoverPlacement)),
            validateFailoverStorageSettings(replicationId, replicationPlacement, failoverPlacement)
      ).flatMap(Collection::stream).collect(toList());
   }

   /**
    * The throwing overload stops at the first failing check and leaves permissions to the caller;
    * the manager id comes from the stored replication.
    */
   protected void validateFailoverPlacement(DestinationReplicationInfo replication, ReplicationPlacement replicationPlacement, FailoverPlacement failoverPlacement) {
      if (failoverPlacement == null) {
         return;
      }

      // Existence is checked first, so the later checks only ever see ids that vCenter knows.
      validateFailoverPlacementRefsExist(replicationPlacement.vcId, failoverPlacement);
      failOnValidationError(convertToValidationError(recoverySettingsValidationService.validateRecoveryVmFolder(replication.replicationId, replicationPlacement, failoverPlacement)));
      failOnValidationError(convertToValidationError(recoverySettingsValidationService.validateRecoveryResPool(replication.replicationId, replication.managerId, replicationPlacement, failoverPlacement)));
      failOnValidationError(convertToValidationError(recoverySettingsValidationService.validateRecoveryHost(replication.replicationId, replicationPlacement.vcId, failoverPlacement)));
      failOnValidationError(convertToValidationError(recoverySettingsValidationService.validateRecoveryNetworks(replication.replicationId, replicationPlacement.vcId, failoverPlacement)));
      failOnValidationError(validateFailoverStorageSettings(replication.replicationId, replicationPlacement, failoverPlacement));
   }

   protected List<ValidationError> validateFailoverStorageSettings(String replicationId, ReplicationPlacement replicationPlacement, FailoverPlacement failoverPlacement) {
      // Storage is validated only when a profile id is set; a datastore without a profile returns
      // no errors, and the datastore id may be passed on as null.
      if (failoverPlacement.storageProfileSettings != null && !StringUtils.isBlank(failoverPlacement.storageProfileSettings.storageProfileId)) {
         return convertToValidationError(
               recoverySettingsValidationService.validateStorageProfileCompatibility(
                     failoverPlacement.storageProfileSettings.storageProfileId, failoverPlacement.storageProfileSettings.datastoreId, replicationPlacement.vcId, replicationId));
      }
      // No profile selected means no storage errors.
      return Collections.emptyList();
   }


   /**
    * Only the first error's resourceId goes into the exception; the full list is only logged.
    */
   protected void failOnValidationError(List<ValidationError> errors) {
      if (!errors.isEmpty()) {
         log.error("Failing due to validation errors: {}", errors);
         throw new InvalidRecoverySettingsException(errors.get(0).resourceId);
      }
   }

   /**
    * Checks permissions for both placements without throwing; a null placement adds nothing.
    */
   public List<ValidationError> validateRecoverySettingsPermissions(String vcId, String replicationId, RecoverySettings recoverySettings) {
      List<ValidationError> result = new ArrayList<>();
      if (recoverySettings.failoverPlacement != null) {
         result.addAll(convertToValidationError(recoverySettingsValidationService.validateFailoverPlacementPermissions(vcId, replicationId, recoverySettings.failoverPlacement)));

      }
      if (recoverySettings.testPlacement != null) {
         result.addAll(convertToValidationError(recoverySettingsValidationService.validateFailoverPlacementPermissions(vcId, replicationId, FailoverTestPlacement.toFailoverPlacement(recoverySettings.testPlacement))));
      }
      return result;
   }

   /**
    * A null placement stays null; datastore and profile names are filled in only when
    * storageProfileSettings is present, otherwise both are null.
    */
   private FailoverPlacement enrichFailoverPlacement(FailoverPlacement failoverPlacement, Map<String, String> nameMap) {
      if (failoverPlacement == null) {
         return null;
      }

      return failoverPlacement
            .withNames(getName(nameMap, failoverPlacement.vmFolder),
                  getName(nameMap, failoverPlacement.resourcePool),
                  getName(nameMap, failoverPlacement.host),
                  failoverPlacement.storageProfileSettings == null ? null : getName(nameMap, failoverPlacement.storageProfileSettings.datastoreId),
                  failoverPlacement.storageProfileSettings == null ? null : getName(nameMap, failoverPlacement.storageProfileSettings.storageProfileId))
            .withNetworkMappings(
                  enrichNetworkMappings(failoverPlacement.networkMappings, nameMap));
   }

   /**
    * Every device mapping gets its network name and the default network gets its own; a null
    * mappings object stays null.
    */
   private NetworkMappings enrichNetworkMappings(NetworkMappings networkMappings, Map<String, String> nameMap) {
      if (networkMappings == null) {
         return null;
      }

      List<DeviceNetworkMapping> deviceNetworkMappings = networkMappings.mappings.stream()
            .map(m -> m.withNetworkName(getName(nameMap, m.networkId)))
            .collect(toList());
      return networkMappings
            .withDefaultNetworkName(getName(nameMap, networkMappings.defaultNetwork))
            .withMapping(deviceNetworkMappings);
   }

   /**
    * Collects entity ids for the name lookup; storage profile ids are left out because
    * getRecoverySettingsNames resolves them through the PBM query.
    */
   private void addFailoverPlacementIds(Set<String> ids, FailoverPlacement failoverPlacement) {
      if (failoverPlacement == null) {
         return;
      }

      addIfNotNull(ids, failoverPlacement.host);
      addIfNotNull(ids, failoverPlacement.resourcePool);
      addIfNotNull(ids, failoverPlacement.vmFolder);
      addNetworkMappingIds(ids, failoverPlacement.networkMappings);
      if (failoverPlacement.storageProfileSettings != null) {
         addIfNotNull(ids, failoverPlacement.storageProfileSettings.datastoreId);
      }
   }

   private void addNetworkMappingIds(Set<String> set, NetworkMappings networkMappings) {
      if (networkMappings == null) {
         return;
      }

      addIfNotNull(set, networkMappings.defaultNetwork);
      networkMappings.mappings.forEach(m -> addIfNotNull(set, m.networkId));
   }

   /**
    * Keeping nulls out of the set means no MoRef is ever built with a null id.
    */
   private void addIfNotNull(Set<String> set, String item) {
      if (item != null) {
         set.add(item);
      }
   }

   /**
    * A null id returns a null name without a map lookup.
    */
   private String getName(Map<String, String> nameMap, String key) {
      if (key == null) {
         return null;
      }
      return nameMap.get(key);
   }

   /**
    * Keeps only contexts whose result string differs from SUCCESS, and each one becomes a single
    * error carrying just the first of its validationErrors; e.g. three contexts, two of them
    * SUCCESS, give one ValidationError.
    */
   private List<ValidationError> convertToValidationError(List<ValidationContext> validationResults) {
      return validationResults.stream().filter(vR -> !String.valueOf(ValidationResult.Result.SUCCESS).equals(vR.validationResult.validationResult))
            .map(vR -> new ValidationError(vR.validationResult.validationResourceId, vR.errorResourceId, vR.resourceName, vR.validationResult.validationErrors.iterator().next()))
            .collect(toList());
   }

   /**
    * Only stores the new shadow VM id for the replication.
    */
   public void updateShadowVm(String replicationId, String shadowVmId) {
      destinationReplicationRepo.updateShadowVmId(replicationId, shadowVmId);
   }

}
