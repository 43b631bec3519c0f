/*
 * Checks whether the stored recovery settings of a batch of replications can be used for a
 * failover, migration or test failover, and reports every finding as a ValidationResult instead of
 * throwing. validateReplications loads recovery settings and replication placements in bulk. It
 * then runs the placement checks and, for failover and migration only, the storage profile check.
 * Each placement check queries the vCenter inventory through VcInventoryService and returns
 * ValidationContext items, which pair a result with the checked object's name and id; the batch
 * path strips these down to plain results. A failure that stops a check from finishing becomes an
 * incomplete-validation warning, and a missing inventory object is either reported as not found or
 * skipped, depending on the check.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationContext;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult.ValidationType;
import com.vmware.h4.exceptions.common.IncompleteValidationException;
import com.vmware.h4.exceptions.common.InventoryObjectNotFoundException;
import com.vmware.h4.exceptions.common.StorageProfileNotFoundException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.api.exceptions.MissingRecoverySettingsException;
import com.vmware.h4.replicator.api.exceptions.IncompatibleStorageProfileException;
import com.vmware.h4.replicator.api.exceptions.InvalidRecoverySettingsException;
import com.vmware.h4.replicator.api.inventory.VcEntityType;
import com.vmware.h4.replicator.api.inventory.VcInventoryItem;
import com.vmware.h4.replicator.api.replication.destination.DatacenterInfo;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.h4.replicator.api.replication.destination.FailoverTestPlacement;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.RecoveryStorageProfileSettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;
import com.vmware.h4.replicator.vc.PbmService;
import com.vmware.h4.replicator.vc.inventory.VcInventoryService;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose fields hold only injected collaborators; every cache and result collection
 * is created inside the method that uses it.
 */
@Service
public class RecoverySettingsValidationService {
   private static Logger log = LoggerFactory.getLogger(RecoverySettingsValidationService.class);
   /**
    * vSphere privileges required on the recovery VM folder; validateFailoverPlacementPermissions
    * demands both of them on that folder.
    */
   private static final List<String> FOLDER_PRIVILEGES = Arrays.asList(
           "VirtualMachine.Inventory.Register",
           "VirtualMachine.Inventory.Unregister");

   /**
    * Inventory lookups (datacenters, datastores, hosts, networks and permissions) used by the
    * placement checks.
    */
   @Autowired
   protected VcInventoryService vcInventoryService;

   /**
    * Converts exceptions into the ApiError entries attached to WARN and FAILURE results.
    */
   @Autowired
   protected ApiErrorProvider apiErrorProvider;

   /**
    * Source of recovery settings, replication placements and the source VM name used in the
    * missing-settings failure.
    */
   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;

   /**
    * Supplies the manager id that is passed to the resource pool datastore lookups.
    */
   @Autowired
   protected ReplicatorSecurityHolder securityHolder;

   /**
    * Resolves which datastores satisfy a storage profile on a given vCenter.
    */
   @Autowired
   protected PbmService pbmService;

   /**
    * Placements are fetched only for ids that have recovery settings, so an id without settings
    * has no placement entry either. The job is touched between the stages, and the storage profile
    * pass also touches it after each profile lookup. TEST_FAILOVER and any other recovery type get
    * only the placement checks.
    */
   public Set<ValidationResult> validateReplications(JobExecution<?> jobExecution,
                                                     Set<String> replicationIds,
                                                     RecoveryType recoveryType) {
      Set<ValidationResult> results = new HashSet<>();

      Map<String, RecoverySettings> replicationIdToRecoverySettings =
         destinationReplicationRepo.getBulkRecoverySettings(replicationIds);
      Map<String, ReplicationPlacement> placementMap =
         destinationReplicationRepo.getReplicationPlacements(replicationIdToRecoverySettings.keySet());
      jobExecution.touch();
      // The placement pass gets the full requested id set, not just the ids found in the settings
      // map.
      results.addAll(validateRecoveryPlacement(replicationIds, recoveryType,
         replicationIdToRecoverySettings, placementMap));
      jobExecution.touch();
      // Storage profile compatibility is checked only against failoverPlacement, which is why test
      // failover skips this stage.
      if (RecoveryType.FAILOVER == recoveryType || RecoveryType.MIGRATE == recoveryType) {
         results.addAll(validateStorageProfile(jobExecution, replicationIdToRecoverySettings, placementMap));
      }
      return results;
   }

   /**
    * Only replications whose failover placement has storage profile settings with both a profile
    * id and a datastore id produce a result; the rest are skipped silently. The cache is shared
    * across the loop, so replications on the same vCenter with the same profile trigger a single
    * PBM lookup.
    */
   public Set<ValidationResult> validateStorageProfile(JobExecution<?> jobExecution,
                                                       Map<String, RecoverySettings> replicationIdToRecoverySettings,
                                                       Map<String, ReplicationPlacement> placementMap) {
      Set<ValidationResult> results = new HashSet<>();
      Map<String, List<String>> spDatastoresCache = new HashMap<>();

      // A forEach cannot resume after a throw: the first exception ends the pass, keeps the
      // results gathered so far and adds one incomplete warning for the remaining replications.
      try {
         replicationIdToRecoverySettings.forEach((replId, recoverySettings) -> {
            if (recoverySettings.failoverPlacement != null
                  && recoverySettings.failoverPlacement.storageProfileSettings != null) {

               RecoveryStorageProfileSettings stProfileSettings = recoverySettings.failoverPlacement.storageProfileSettings;
               String storageProfile = stProfileSettings.storageProfileId;
               String dsId = stProfileSettings.datastoreId;
               // The placement for the same id gives the vCenter in which the storage profile is
               // resolved.
               String vcId = placementMap.get(replId).vcId;
               if (storageProfile != null && dsId != null) {
                  // The job's touch method serves as the keep-alive, so the job is touched once
                  // per checked replication.
                  results.add(validateStorageProfileCompatibility(
                     Optional.of(jobExecution::touch),
                     storageProfile,
                     dsId,
                     vcId,
                     replId,
                     spDatastoresCache));
               }
            }
         });
      } catch (Exception e) {
         // Any failure in the loop marks the storage profile validation as incomplete
         results.addAll(
            convertToValidationResult(
               Collections.singletonList(incompleteValidationWarning(
                  ValidationType.RECOVERY_SETTINGS))));
      }

      return results;
   }

   /**
    * Single-check variant with no keep-alive and a fresh cache, so each call queries PBM. The
    * context has no name and uses the profile id as its object id.
    */
   public List<ValidationContext> validateStorageProfileCompatibility(String storageProfileId,
                                                                      String providedDatastoreId,
                                                                      String vcId,
                                                                      String replicationId) {
      return List.of(
         new ValidationContext(validateStorageProfileCompatibility(
            Optional.empty(),
            storageProfileId,
            providedDatastoreId,
            vcId,
            replicationId,
            new HashMap<>()),
            null,
            storageProfileId));

   }

      /**
       * Returns SUCCESS if the datastore is among those compatible with the profile, and WARN with
       * IncompatibleStorageProfileException if it is not. A profile that cannot be found gives
       * WARN with the converted error. Any other exception propagates to the caller, which in the
       * batch path ends the whole storage profile pass.
       */
      private ValidationResult
            validateStorageProfileCompatibility(Optional<Runnable> keepAliveHandler,
                                                String storageProfileId,
                                                String providedDatastoreId,
                                                String vcId,
                                                String replicationId,
                                                Map<String, List<String>> spDatastoresCache) {
      try {
         // The cache key is vcId joined directly to the profile id: "vc-1" and "sp-7" give
         // "vc-1sp-7", so a second replication with that pair reuses the list. If the lookup
         // throws, computeIfAbsent stores no mapping and the exception continues outward.
         List<String> compatibleDatastoreIds =
            spDatastoresCache.computeIfAbsent(vcId + storageProfileId,
               unused -> pbmService.getDatastoresForStorageProfile(vcId, storageProfileId));
         // Runs after the lookup, so the job is touched whether the list was fetched or came from
         // the cache.
         keepAliveHandler.ifPresent(Runnable::run);
         boolean areMatching = compatibleDatastoreIds.contains(providedDatastoreId);
         if (!areMatching) {
            // An incompatible datastore is reported as a warning, not a failure.
            return new ValidationResult(System.currentTimeMillis(),
               String.valueOf(ValidationResult.Result.WARN),
               Collections.singleton(apiErrorProvider.convertException(
                  new IncompatibleStorageProfileException(storageProfileId))),
               String.valueOf(ValidationType.RECOVERY_SETTINGS),
                     replicationId);
         }
      } catch (StorageProfileNotFoundException e) {
         // A profile missing on the vCenter is also only a warning.
         return new ValidationResult(System.currentTimeMillis(),
               String.valueOf(ValidationResult.Result.WARN),
               Collections.singleton(apiErrorProvider.convertException(e)),
                     String.valueOf(ValidationType.RECOVERY_SETTINGS), replicationId);
      }
      return new ValidationResult(System.currentTimeMillis(),
            String.valueOf(ValidationResult.Result.SUCCESS), Collections.emptySet(),
            String.valueOf(ValidationType.RECOVERY_SETTINGS), replicationId);
   }

   /**
    * Picks the placement that matches the recovery type and runs six inventory checks on it. Each
    * replication has its own try block, so an error affects only that replication's results and
    * the loop continues with the next id.
    */
   public Set<ValidationResult> validateRecoveryPlacement(Set<String> replicationIds,
                                                          RecoveryType recoveryType,
                                                          Map<String, RecoverySettings> replicationIdToRecoverySettings,
                                                          Map<String, ReplicationPlacement> placementMap) {
      Set<ValidationResult> results = new HashSet<>();

      for (String replicationId : replicationIds) {
         try {

            RecoverySettings recoverySettings = replicationIdToRecoverySettings.get(replicationId);

            ReplicationPlacement replicationPlacement = placementMap.get(replicationId);

            FailoverPlacement failoverPlacement = null;
            // Failover and migration validate the stored failoverPlacement. Without one, a FAILURE
            // is recorded and no further checks run for this replication.
            if (RecoveryType.FAILOVER == recoveryType || RecoveryType.MIGRATE == recoveryType) {

               if (recoverySettings.failoverPlacement != null) {
                  failoverPlacement = recoverySettings.failoverPlacement;
               } else {
                  results.add(missingRecoverySettingsFailure(replicationId));
               }
            } else if (RecoveryType.TEST_FAILOVER == recoveryType) {

               // The test placement is converted to a FailoverPlacement so the same checks apply.
               // Any recovery type other than the three handled here leaves failoverPlacement
               // null, so that id gets no results.
               if (recoverySettings.testPlacement != null) {
                  failoverPlacement = FailoverTestPlacement.toFailoverPlacement(recoverySettings.testPlacement);
               } else {
                  results.add(missingRecoverySettingsFailure(replicationId));
               }
            }

            // Stream.of evaluates all six check calls in order before anything is added. If one
            // throws, as the folder check can for errors other than a missing object, none of this
            // replication's results are kept and only the warning from the catch is recorded.
            if (failoverPlacement != null) {
               results.addAll(Stream.of(convertToValidationResult(validateFailoverPlacementPermissions(replicationPlacement.vcId, replicationId, failoverPlacement)),
                       convertToValidationResult(validateRecoveryVmFolder(replicationId, replicationPlacement, failoverPlacement)),
                       convertToValidationResult(validateRecoveryResPool(replicationId, securityHolder.getManagerId(), replicationPlacement, failoverPlacement)),
                       convertToValidationResult(validateRecoverySettingsResPoolContainsDs(replicationId, securityHolder.getManagerId(), replicationPlacement.vcId, failoverPlacement)),
                       convertToValidationResult(validateRecoveryHost(replicationId, replicationPlacement.vcId, failoverPlacement)),
                       convertToValidationResult(validateRecoveryNetworks(replicationId, replicationPlacement.vcId, failoverPlacement))
               ).flatMap(Collection::stream).collect(Collectors.toSet()));
            }
         } catch (Exception e) {
            // The warning carries no replication id, so it marks the batch as incompletely
            // validated without naming which replication failed.
            results.addAll(
               convertToValidationResult(
                  Collections.singletonList(incompleteValidationWarning(
                     ValidationType.RECOVERY_SETTINGS))));
         }

      }

      return results;
   }

   /**
    * Builds a FAILURE that names the replication and its source VM. It costs one repository read
    * per replication with missing settings, and that read must succeed for the failure to be
    * recorded.
    */
   protected ValidationResult missingRecoverySettingsFailure(String replicationId) {
      String srcVmName = destinationReplicationRepo
         .getDestinationReplicationInfo(replicationId).sourceVmInfo.sourceVmName;
      return new ValidationResult(System.currentTimeMillis(),
         String.valueOf(ValidationResult.Result.FAILURE),
         Collections.singleton(apiErrorProvider.convertException(
            new MissingRecoverySettingsException(replicationId, srcVmName))),
               String.valueOf(ValidationType.RECOVERY_SETTINGS), replicationId);
   }

   /**
    * The recovery folder must be in the same datacenter as the replication's home datastore. With
    * no folder set, nothing is checked and an empty list is returned.
    */
   public List<ValidationContext> validateRecoveryVmFolder(String replicationId,
                                                              ReplicationPlacement replicationPlacement,
                                                              FailoverPlacement failoverPlacement) {

      if (failoverPlacement.vmFolder != null) {
         try {
            // The datacenter of the replication's home datastore is the reference; disk datastores
            // are not considered here.
            String replicationDCId = vcInventoryService.datacenterByDatastore(
               replicationPlacement.vcId, replicationPlacement.datastoreId).datacenterId;
            DatacenterInfo folderDC = vcInventoryService.datacenterByFolder(replicationPlacement.vcId,
               failoverPlacement.vmFolder);
            // Objects.equals treats two null datacenter ids as a match, so no failure is raised in
            // that case.
            if (!Objects.equals(folderDC.datacenterId, replicationDCId)) {
               log.info("Recovery settings vmFolder {} doesn't match replication datastores",
                  failoverPlacement.vmFolder);
               return List.of(
                  new ValidationContext(
                     new ValidationResult(System.currentTimeMillis(),
                     String.valueOf(ValidationResult.Result.FAILURE),
                     Collections.singleton(apiErrorProvider.convertException(
                        new InvalidRecoverySettingsException(
                           failoverPlacement.vmFolder, VcEntityType.Folder.name()))),
                           String.valueOf(ValidationType.RECOVERY_SETTINGS),
                           replicationId),
                     failoverPlacement.vmFolderName,
                     failoverPlacement.vmFolder));
            }
         } catch (ManagedObjectNotFound monf) {
            // Separates which lookup failed. If the missing object is the folder itself, the
            // result is a FAILURE whose not-found error is built directly rather than through
            // apiErrorProvider.
            if (monf.getObj().getValue().equals(failoverPlacement.vmFolder)) {
               return List.of(new ValidationContext(
                  new ValidationResult(System.currentTimeMillis(),
                  String.valueOf(ValidationResult.Result.FAILURE),
                  Collections.singleton(new ApiError(
                     new InventoryObjectNotFoundException(monf.getObj().getValue(),
                        VcEntityType.Folder.name()), null)),
                        String.valueOf(ValidationType.RECOVERY_SETTINGS),
                        replicationId),
                  null,
                  failoverPlacement.vmFolder));
            } else {
               // Any other missing object, such as the replication datastore, means the comparison
               // could not be made, so only an incomplete warning is returned.
               return List.of(
                  incompleteValidationWarning(ValidationType.RECOVERY_SETTINGS));
            }
         }
         // The success context carries the folder name and id so callers can show which folder
         // passed.
         return List.of(new ValidationContext(
            new ValidationResult(System.currentTimeMillis(),
            String.valueOf(ValidationResult.Result.SUCCESS), Collections.emptySet(),
            String.valueOf(ValidationType.RECOVERY_SETTINGS),
                  replicationId),
               failoverPlacement.vmFolderName,
               failoverPlacement.vmFolder));
      }
      return Collections.emptyList();
   }

   /**
    * Builds a map from object id to required privileges, which holds at most one entry, for the
    * recovery folder. Every object id returned by checkPermissions yields one context: FAILURE
    * with PermissionDeniedException if any required privilege is missing, otherwise SUCCESS.
    * Example: a folder granted only Register fails containsAll and gives FAILURE.
    */
   public List<ValidationContext> validateFailoverPlacementPermissions(String vcId,
                                                                             String replicationId,
                                                                             FailoverPlacement failoverPlacement) {
      List<ValidationContext> validationResults = new ArrayList<>();
      Map<String, Set<String>> requiredPermissions = new HashMap<>();
      try {
         if (failoverPlacement.vmFolder != null) {
            // A new HashSet per entry keeps the shared constant list out of the map.
            requiredPermissions.put(failoverPlacement.vmFolder, new HashSet<>(FOLDER_PRIVILEGES));
         }

         // All object ids and the union of their privileges go in one call. With no folder set,
         // both collections are empty.
         Map<String, Set<String>> grantedPermissions = vcInventoryService.checkPermissions(vcId,
            new ArrayList<>(requiredPermissions.keySet()),
            requiredPermissions.values().stream()
               .flatMap(Collection::stream).collect(Collectors.toSet()));

         grantedPermissions.forEach((permissionId, value) -> {
            // The comparison looks up the required set by the id that checkPermissions returned,
            // so it relies on those ids being among the requested keys.
            if (!value.containsAll(requiredPermissions.get(permissionId))) {
               validationResults.add(new ValidationContext(
                  new ValidationResult(
                          System.currentTimeMillis(),
                          String.valueOf(ValidationResult.Result.FAILURE),
                          Collections.singleton(apiErrorProvider.convertException(
                                  new PermissionDeniedException())),
                          String.valueOf(ValidationType.RECOVERY_SETTINGS),
                          replicationId),
                  null,
                  permissionId));
            } else {
               validationResults.add(new ValidationContext(
                  new ValidationResult(System.currentTimeMillis(),
                          String.valueOf(ValidationResult.Result.SUCCESS),
                          Collections.emptySet(),
                          String.valueOf(ValidationType.RECOVERY_SETTINGS),
                          replicationId),
                  null,
                  permissionId));
            }
         });
      } catch (ManagedObjectNotFound e) {
         // Missing inventory objects are ignored here
      } catch (Exception e) {
         // The warning is appended after any per-object results already collected.
         validationResults.add(
            incompleteValidationWarning(ValidationType.RECOVERY_SETTINGS));
      }
      return validationResults;
   }

   /**
    * When storage profile settings are chosen, their datastore must be visible from the recovery
    * resource pool. A mismatch is only a WARN, and the context uses the datastore id as both name
    * and id. Without storage profile settings, or when an inventory object is missing, an empty
    * list is returned.
    */
   public List<ValidationContext> validateRecoverySettingsResPoolContainsDs(String replicationId,
                                                                               UUID managerId,
                                                                               String replicationPlacementVcId,
                                                                               FailoverPlacement failoverPlacement) {
      try {
         if (failoverPlacement.storageProfileSettings != null) {
            VcInventoryItem computeDatastores = vcInventoryService.datastores(managerId,
               replicationPlacementVcId, failoverPlacement.resourcePool);
            // Only children typed as Datastore count; other inventory children under the pool are
            // ignored.
            Set<String> respoolDatastores = computeDatastores.children.stream()
               .filter(e -> e.type == VcEntityType.Datastore).map(ds -> ds.id).collect(Collectors.toSet());
            String dsId = failoverPlacement.storageProfileSettings.datastoreId;
            if (!respoolDatastores.contains(dsId)) {
               log.info("Recovery settings respool {} doesn't match recovery settings datastore",
                  failoverPlacement.resourcePool);
               return List.of(new ValidationContext(
                  new ValidationResult(
                          System.currentTimeMillis(),
                          String.valueOf(ValidationResult.Result.WARN),
                          Collections.singleton(apiErrorProvider.convertException(
                                  new InvalidRecoverySettingsException(dsId))),
                          String.valueOf(ValidationType.RECOVERY_SETTINGS),
                          replicationId),
                  dsId,
                  dsId));
            }
            return List.of(new ValidationContext(
               new ValidationResult(System.currentTimeMillis(),
                       String.valueOf(ValidationResult.Result.SUCCESS),
                       Collections.emptySet(),
                       String.valueOf(ValidationType.RECOVERY_SETTINGS),
                       replicationId),
               dsId,
               dsId));
         }
      } catch (ManagedObjectNotFound e) {
         // Missing inventory objects are ignored here
      } catch (Exception e) {
         return Collections.singletonList(
            incompleteValidationWarning(ValidationType.RECOVERY_SETTINGS));
      }
      return Collections.emptyList();
   }

   /**
    * Every datastore holding replication data must be reachable from the recovery resource pool,
    * or the result is a FAILURE. Unlike the storage-profile datastore check, this runs for every
    * placement.
    */
   public List<ValidationContext> validateRecoveryResPool(String replicationId,
                                                                         UUID managerId,
                                                                         ReplicationPlacement replicationPlacement,
                                                                         FailoverPlacement failoverPlacement) {
      try {
         VcInventoryItem computeDatastores = vcInventoryService.datastores(managerId,
            replicationPlacement.vcId, failoverPlacement.resourcePool);
         Set<String> respoolDatastores = computeDatastores.children.stream()
            .filter(e -> e.type == VcEntityType.Datastore).map(ds -> ds.id).collect(Collectors.toSet());
         // Example: the home datastore is ds-1 and the disks sit on ds-1 and ds-2, while the pool
         // sees ds-1 and ds-3. Since ds-2 is missing, anyMatch is true and the result is FAILURE.
         if (getReplicationDatastores(replicationPlacement).stream().anyMatch(ds ->
            !respoolDatastores.contains(ds))) {
            log.info("Recovery settings respool {} doesn't match replication datastores",
               failoverPlacement.resourcePool);
            return List.of(new ValidationContext(
               new ValidationResult(
                       System.currentTimeMillis(),
                       String.valueOf(ValidationResult.Result.FAILURE),
                       Collections.singleton(apiErrorProvider.convertException(
                               new InvalidRecoverySettingsException(
                                       failoverPlacement.resourcePool, VcEntityType.ResourcePool.name()))),
                       String.valueOf(ValidationType.RECOVERY_SETTINGS),
                       replicationId),

               failoverPlacement.resourcePoolName,
               failoverPlacement.resourcePool));
         }
         return List.of(new ValidationContext(
            new ValidationResult(System.currentTimeMillis(),
            String.valueOf(ValidationResult.Result.SUCCESS), Collections.emptySet(),
                    String.valueOf(ValidationType.RECOVERY_SETTINGS),
                    replicationId),
            failoverPlacement.resourcePoolName,
            failoverPlacement.resourcePool));
      } catch (ManagedObjectNotFound monf) {
         // The not-found error always names the resource pool, while the context id is the object
         // reported missing, which can be a different object.
         return List.of(
            new ValidationContext(
               new ValidationResult(System.currentTimeMillis(),
                  String.valueOf(ValidationResult.Result.FAILURE),
                  Collections.singleton(new ApiError(
                     new InventoryObjectNotFoundException(failoverPlacement.resourcePool,
                        VcEntityType.ResourcePool.name()), null)),
                        String.valueOf(ValidationType.RECOVERY_SETTINGS),
                        replicationId),
                  null,
                  monf.getObj().getValue()));
      } catch (Exception e) {
         return Collections.singletonList(
            incompleteValidationWarning(ValidationType.RECOVERY_SETTINGS));
      }
   }

   /**
    * The host is optional; when set, it must be a HostSystem child of the hosts listed for the
    * resource pool. A missing inventory object returns an empty list, the same as having no host.
    */
   public List<ValidationContext> validateRecoveryHost(String replicationId, String vcId, FailoverPlacement failoverPlacement) {
      if (failoverPlacement.host != null) {
         try {
            VcInventoryItem computeHosts = vcInventoryService.hosts(vcId, failoverPlacement.resourcePool);
            // noneMatch is true on an empty listing, so a pool that returns no hosts makes any
            // chosen host a FAILURE.
            if (computeHosts.children.stream()
                  .filter(child -> child.type == VcEntityType.HostSystem)
                  .noneMatch(host -> failoverPlacement.host.equals(host.id))) {
               log.info("Recovery settings host {} doesn't match respool {}",
                  failoverPlacement.host, failoverPlacement.resourcePool);
               return List.of(
                  new ValidationContext(
                     new ValidationResult(
                        System.currentTimeMillis(),
                        String.valueOf(ValidationResult.Result.FAILURE),
                        Collections.singleton(apiErrorProvider.convertException(
                           new InvalidRecoverySettingsException(
                              failoverPlacement.host, VcEntityType.HostSystem.name()))),
                              String.valueOf(ValidationType.RECOVERY_SETTINGS),
                              replicationId),
                     failoverPlacement.hostName,
                     failoverPlacement.host));
            }
            return List.of(
               new ValidationContext(
                  new ValidationResult(System.currentTimeMillis(),
                  String.valueOf(ValidationResult.Result.SUCCESS),
                  Collections.emptySet(),
                  String.valueOf(ValidationType.RECOVERY_SETTINGS),
                        replicationId),
                  failoverPlacement.hostName,
                  failoverPlacement.host));
         } catch (ManagedObjectNotFound e){
            // Missing inventory objects are ignored here
         } catch (Exception e) {
            return Collections.singletonList(
               incompleteValidationWarning(ValidationType.RECOVERY_SETTINGS));
         }
      }
      return Collections.emptyList();
   }

   /**
    * Checks every distinct network used by the network mappings, the default network plus each
    * mapped network id, against the networks listed for the resource pool. Each network yields one
    * WARN or SUCCESS. Without mappings the list stays empty. Unlike the datastore and host checks,
    * the listed children are not filtered by entity type.
    */
   public List<ValidationContext> validateRecoveryNetworks(
      String replicationId, String vcId, FailoverPlacement failoverPlacement) {
      List<ValidationContext> validationResults = new ArrayList();
      try {
         Set<String> computeNetworks = vcInventoryService.networks(
            vcId, failoverPlacement.resourcePool).children.stream()
            .map(n -> n.id).collect(Collectors.toSet());

         // A set ensures a network used both as the default and in a mapping is checked once.
         // Example: default net-1 with mappings to net-1 and net-2 gives two results.
         Set<String> failoverNetworks = new HashSet<>();

         if (failoverPlacement.networkMappings != null) {
            failoverNetworks.add(failoverPlacement.networkMappings.defaultNetwork);
            if (failoverPlacement.networkMappings.mappings != null) {
               failoverNetworks.addAll(failoverPlacement.networkMappings.mappings.stream()
                  .map(n -> n.networkId)
                  .collect(Collectors.toSet()));
            }
            // Null ids are dropped, so an unset default network or a mapping without a network id
            // adds no result.
            failoverNetworks.stream()
               .filter(Objects::nonNull)
               .forEach(n -> {
               if (!computeNetworks.contains(n)) {
                  validationResults.add(new ValidationContext(
                     new ValidationResult(
                             System.currentTimeMillis(),
                             String.valueOf(ValidationResult.Result.WARN),
                             Collections.singleton(apiErrorProvider.convertException(
                                     new InvalidRecoverySettingsException(n, VcEntityType.Network.name()))),
                             String.valueOf(ValidationType.RECOVERY_SETTINGS),
                             replicationId),
                     null,
                     n));
               } else {
                  validationResults.add(new ValidationContext(
                     new ValidationResult(System.currentTimeMillis(),
                             String.valueOf(ValidationResult.Result.SUCCESS),
                             Collections.emptySet(),
                             String.valueOf(ValidationType.RECOVERY_SETTINGS),
                             replicationId),
                     null,
                     n));
               }
            });
         }
      } catch (ManagedObjectNotFound e) {
         // Missing inventory objects are ignored here
      } catch (Exception e) {
         // The warning is appended after any per-network results that were already added.
         validationResults.add(
            incompleteValidationWarning(ValidationType.RECOVERY_SETTINGS));
      }
      return validationResults;
   }

   /**
    * Collects the home datastore and each disk's datastore into one set. Example: home ds-1 with
    * disks on ds-1 and ds-2 gives {ds-1, ds-2}.
    */
   protected Set<String> getReplicationDatastores(ReplicationPlacement replicationPlacement) {
      Set<String> datastoreIds = new HashSet<>();
      datastoreIds.add(replicationPlacement.datastoreId);
      datastoreIds.addAll(replicationPlacement.disks.stream()
              .map(d -> d.datastoreId)
              .collect(Collectors.toList()));
      return datastoreIds;
   }

   /**
    * Drops the name and object id from each context and keeps only the results, in list order.
    */
   private List<ValidationResult> convertToValidationResult(List<ValidationContext> validationResults) {
      return validationResults.stream().map(vC -> vC.validationResult).collect(Collectors.toList());
   }

   /**
    * Generic WARN carrying IncompleteValidationException. It has no replication id, name or object
    * id, so it cannot be traced to a replication. Every caller in this class passes
    * RECOVERY_SETTINGS as the category.
    */
   protected ValidationContext incompleteValidationWarning(ValidationType validationType) {
      return new ValidationContext(
         new ValidationResult(System.currentTimeMillis(),
         String.valueOf(ValidationResult.Result.WARN),
         Set.of(new ApiError(new IncompleteValidationException(), null)),
                 String.valueOf(validationType),
                 null),
         null,
         null);
   }
}
