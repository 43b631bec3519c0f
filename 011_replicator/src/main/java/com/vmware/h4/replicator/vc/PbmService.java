/*
 * Wraps PBM storage-policy queries for one vc: it lists requirement profiles and flags the
 * encrypted ones, finds the datastores that match a profile, reads default, associated and
 * compliance-derived profile ids, and validates a replication placement for profile compatibility
 * and encryption. Every remote call goes through pbmConnector.withPbmConnection with a lambda.
 * Depending on the method, PBM faults are logged and then either mapped to domain exceptions or
 * turned into a null return. Encryption is detected in two steps: getEncryptionServiceIds collects
 * the data-service profiles that carry the encryption capability, and isEncryptionEnabled then
 * marks a requirement profile as encrypted if any of its capabilities refers to one of them or to
 * ENCRYPTION_ID directly. Paged listing loads every profile and then filters, sorts and slices
 * them in memory.
 */
package com.vmware.h4.replicator.vc;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.api.spaf.StorageProfileQuery;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.exceptions.common.StorageProfileNotFoundException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.exceptions.FailedToRetrieveDiskStorageProfileException;
import com.vmware.h4.replicator.api.exceptions.FailedToRetrieveStorageProfileDataException;
import com.vmware.h4.replicator.api.exceptions.IncompatibleStorageProfileException;
import com.vmware.h4.replicator.api.exceptions.StorageProfileEncryptionMismatchException;
import com.vmware.h4.replicator.api.exceptions.StorageProfileEncryptionRequiredException;
import com.vmware.h4.replicator.api.inventory.StorageProfileInfo;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.replication.util.StorageHelper;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.fault.NotFound;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no mutable state beyond the injected collaborators, so concurrent callers share nothing
 * but those beans.
 */
@Service
public class PbmService {
   private static final Logger log = LoggerFactory.getLogger(PbmService.class);

   /**
    * Used by getStorageProfileInfoQueryResult when the query gives no sort: ascending by the name
    * field.
    */
   private static final List<SortingInfo> DEFAULT_SORT = Collections
      .singletonList(new SortingInfo(StorageProfileQuery.SORTING_FIELD_NAME, SortingInfo.Direction.ASC));

   /**
    * Compared with PlacementHub.hubType so that only datastore hubs are kept from placement-solver
    * results, and used as the hub type when a datastore is passed to PBM.
    */
   public static final String DATASTORE_PLACEMENT_HUB = "Datastore";
   public static final String STORAGE_RESOURCE_TYPE = "STORAGE";
   public static final String CATEGORY_DATA_SERVICE = "DATA_SERVICE_POLICY";
   public static final String CATEGORY_REQUIREMENT = "REQUIREMENT";
   /**
    * isEncryptionService needs both this namespace and ENCRYPTION_ID on the same capability id,
    * while isEncryptionEnabled checks only ENCRYPTION_ID.
    */
   public static final String ENCRYPTION_NAMESPACE = "vmwarevmcrypt";
   public static final String ENCRYPTION_ID = "vmwarevmcrypt@ENCRYPTION";
   /**
    * These objectType values tell VM-home entries from disk entries in compliance results;
    * ENTITY_VM_DISK also builds the "vmId:diskKey" disk reference in getDiskStorageProfile.
    */
   public static final String ENTITY_VM_TYPE = "virtualMachine";
   public static final String ENTITY_VM_DISK = "virtualDiskId";

   @Autowired protected PagingUtil pagingUtil;
   @Autowired protected PbmConnector pbmConnector;
   @Autowired protected StorageHelper storageHelper;
   @Autowired protected VcConnector vcConnector;

   /**
    * Gets raw storage policy content given vc id, datastore moref value,
    * and storage profile id.
    */
   public String getRawStoragePolicy(Optional<UUID> managerId, String vcId, String datastoreId, String storageProfileId) {
      // A blank id returns null without contacting PBM, so callers must handle a null policy.
      if (StringUtils.isBlank(storageProfileId)) {
         log.warn("Unable to query raw policy for storage profile {}", storageProfileId);
         return null;
      }
      PlacementHub dsPlacementHub = new PlacementHub(DATASTORE_PLACEMENT_HUB, datastoreId);
      try {
         return pbmConnector.withPbmConnection(managerId, vcId, pbm -> pbm.getProfileManager()
            .retrieveContentAsString(new ProfileId(storageProfileId), dsPlacementHub, null));
      } catch (NotFound f) {
         throw new StorageProfileNotFoundException(storageProfileId);
      } catch (PBMFault f) {
         // The fault is the last element of the array, beyond the three placeholders, so SLF4J
         // logs it as a throwable with its stack trace; the method then falls through to return
         // null.
         log.error("Unable to query PBM for raw policy for profile id {} on vc {} and datastore {}",
            new Object[] { storageProfileId, vcId, datastoreId, f });
      }
      return null;
   }

   /**
    * Gets the default profile given vc id and datastore moref value.
    */
   public String getDefaultProfile(Optional<UUID> managerId, String vcId, String datastoreId) {
      PlacementHub dsPlacementHub = new PlacementHub(DATASTORE_PLACEMENT_HUB, datastoreId);

      try {
         ProfileId profileId = pbmConnector.withPbmConnection(managerId, vcId,
            pbm -> pbm.getProfileManager().queryDefaultRequirementProfile(dsPlacementHub));
         // A null id from PBM becomes StorageProfileNotFoundException("default"). Only PBMFault is
         // caught below, and validateEncryptedStorageProfile catches this exception to decide
         // whether a missing default is acceptable.
         profileId = Optional.ofNullable(profileId)
                  .orElseThrow(() -> new StorageProfileNotFoundException("default"));
         return profileId.getUniqueId();
      } catch (PBMFault f) {
         // Other PBM faults are logged and produce a null return rather than an exception.
         log.error("Unable to query PBM for default profile on vc {} and datastore {}",
            new Object[] { vcId, datastoreId, f });
      }
      return null;
   }

   /**
    * Uses the vcId-only connection overload. The disk is addressed by its "vmId:diskKey" key; for
    * example, vm "vm-42" with disk 2000 gives "vm-42:2000". Any exception, not just a PBM fault,
    * becomes FailedToRetrieveDiskStorageProfileException with the disk key as a string.
    */
   public ProfileId[] getDiskStorageProfile(String vcId, String vmId, int diskKey) {
      try {
         return pbmConnector.withPbmConnection(vcId, pbm -> {
            ServerObjectRef ref = new ServerObjectRef(ENTITY_VM_DISK, vmId + ":" + diskKey, vcId);
            return pbm.getProfileManager().queryAssociatedProfile(ref);
         });
      } catch (Exception e) {
         log.error("Unable to query PBM for profile of vm {}, disk key {}, vc {}",
            new Object[] { vmId, diskKey, vcId, e });
         throw new FailedToRetrieveDiskStorageProfileException(String.valueOf(diskKey), vmId);
      }
   }

   public List<String> getDatastoresForStorageProfile(String vcId, String profileId) {
      try {
         // No candidate hubs are passed (null), so the solver searches all hubs that match the
         // profile.
         PlacementHub[] result = pbmConnector.withPbmConnection(vcId,
            pbm -> pbm.getPlacementSolver().queryMatchingHub(null, new ProfileId(profileId)));
         // A null array from PBM is treated as no matches, so the method returns an empty list
         // instead of failing.
         result = Optional.ofNullable(result).orElse(new PlacementHub[]{});
         List<String> datastoreIds = Arrays.stream(result)
            .filter(r -> r.hubType.equals(DATASTORE_PLACEMENT_HUB))
            .map(r -> r.hubId)
            .collect(Collectors.toList());
         return datastoreIds;
      } catch (InvalidArgument e) {
         log.error("Unable to find storage profile {}", profileId, e);
         throw new StorageProfileNotFoundException(profileId);
      } catch (PBMFault f) {
         log.error("Unable retrieve datastores for vc and PBM storage profile {} {}",
               new Object[] { vcId, profileId, f });
         throw new FailedToRetrieveStorageProfileDataException();
      }
   }

   public QueryResult<StorageProfileInfo> getStorageProfiles(Optional<UUID> managerId, String vcId,
         StorageProfileQuery query) {
      // limit and offset are normalised by pagingUtil before the in-memory slicing in
      // getStorageProfileInfoQueryResult.
      int limit = pagingUtil.limit(query.limit);
      int offset = pagingUtil.offset(query.offset);
      return getStorageProfileInfoQueryResult(query, limit, offset,
         getStorageProfiles(managerId, vcId).stream()
      );
   }

   /**
    * Gets storage profiles for a given vcId.
    */
   public List<StorageProfileInfo> getStorageProfiles(Optional<UUID> managerId, String vcId) {
      // Makes four PBM round trips in total: ids and then contents for the requirement profiles,
      // and the same two steps again for the data-service profiles that getEncryptionServiceIds
      // scans.
      Profile[] storageProfiles = retrieveProfiles(managerId, vcId, new ResourceType(STORAGE_RESOURCE_TYPE), CATEGORY_REQUIREMENT);
      Set<String> encryptionServiceIds = getEncryptionServiceIds(managerId, vcId);
      return buildStorageProfileInfos(storageProfiles, encryptionServiceIds);
   }


   /**
    * Validates specified storage profile compatibility with specified datastore.
    * This method assumes all input fields are all legit, non-null values
    */
   public void validateStorageProfileCompatibility(JobExecution<?> jobExecution, ReplicationPlacement replicationPlacement) {
      // A null placement returns without any checks.
      if (null != replicationPlacement) {
         // build a map of profile id to datastore set
         Map<String, Set<String>> storageProfileToDatastoreIds =
            extractDistinctStorageProfileToDatastoreIds(replicationPlacement, storageHelper);
         // Each distinct profile needs one PBM query, and every datastore the placement assigns
         // under it must be among that profile's matching datastores. Example: profile P holds the
         // vmx on ds-1 and a disk on ds-2, and PBM matches only [ds-1], so
         // IncompatibleStorageProfileException(P) is thrown.
         storageProfileToDatastoreIds.entrySet().stream().forEach(entry -> {
            String profileId = entry.getKey();
            Set<String> providedDatastoreIds = entry.getValue();
            List<String> compatibleDatastoreIds = getDatastoresForStorageProfile(
                  replicationPlacement.vcId, profileId);
            jobExecution.touch();

            boolean areMatching = compatibleDatastoreIds.containsAll(providedDatastoreIds);
            if (!areMatching) {
               String incompatibleDsIds = providedDatastoreIds.stream().distinct()
                     .filter(p -> !compatibleDatastoreIds.contains(p))
                     .map(Object::toString)
                     .collect(Collectors.joining(", "));
               throw new IncompatibleStorageProfileException(profileId);
            }
         });
      }
   }


   public void validateEncryptedStorageProfile(JobExecution<?> jobExecution, ReplicationPlacement replicationPlacement,
                                               VmInfo vmInfo) {
      // Validates a new replication from the source VM: encrypted profile ids and encrypted source
      // disk keys (disks with a cryptoKey) are gathered first and then checked against the target
      // placement.
      jobExecution.touch();
      Set<String> encryptionProfiles = getStorageProfiles(Optional.empty(), replicationPlacement.vcId).stream()
         .filter(p -> p.isEncryptionEnabled)
         .map(p -> p.uniqueId)
         .collect(Collectors.toSet());
      jobExecution.touch();
      Set<Integer> encryptedSourceDisks = vmInfo.disks.stream()
         .filter(d -> d.cryptoKey != null)
         .map(d -> d.diskKey)
         .collect(Collectors.toSet());
      // Caches the default profile per datastore, so the vmx datastore and disks on the same
      // datastore share a single PBM lookup.
      Map<String, String> resolvedDatastoreDefaultProfiles = new HashMap<>();
      String vmxTargetProfile = replicationPlacement.storageProfileId;
      boolean sourceVmxEncrypted = vmInfo.cryptoKey != null;
      if (StringUtils.isBlank(vmxTargetProfile)) {
         try {
            vmxTargetProfile = getDefaultProfile(
                  Optional.empty(), replicationPlacement.vcId, replicationPlacement.datastoreId
            );
            resolvedDatastoreDefaultProfiles.put(replicationPlacement.datastoreId, vmxTargetProfile);
         }
         catch (StorageProfileNotFoundException e) {
            log.warn("No default storage profile found in PBM for datastore {}", replicationPlacement.datastoreId);
            if (sourceVmxEncrypted || !encryptedSourceDisks.isEmpty()) {
               throw e;
            }
         }
      }

      boolean encryptedVmxProfile = encryptionProfiles.contains(vmxTargetProfile);
      // Disks are checked only when the source has nothing encrypted or the vmx target is
      // encrypted. Example: source vmx unencrypted, disk 2001 encrypted and a non-encrypted vmx
      // profile takes the else branch and throws StorageProfileEncryptionRequiredException.
      if (
            (encryptedSourceDisks.isEmpty() && !sourceVmxEncrypted)
         || encryptedVmxProfile
      ) {
         for (DiskPlacement d : replicationPlacement.disks) {
            String targetDiskProfile = d.storageProfileId;
            if (StringUtils.isBlank(targetDiskProfile)) {
               try {
                  // If getDefaultProfile throws, computeIfAbsent records nothing and rethrows the
                  // exception; if it returns null after a PBM fault, nothing is cached and the
                  // disk profile stays null.
                  targetDiskProfile = resolvedDatastoreDefaultProfiles.computeIfAbsent(
                        d.datastoreId, k -> getDefaultProfile(Optional.empty(), replicationPlacement.vcId, k)
                  );
               }
               catch (StorageProfileNotFoundException e) {
                  // A missing default for a disk is only logged; the next check then finds no
                  // encrypted profile for it, which fails only if the source disk is encrypted.
                  log.warn("No default storage profile found in PBM for datastore {}", d.datastoreId);
               }
            }
            boolean encryptedDiskProfile = encryptionProfiles.contains(targetDiskProfile);

            if (encryptedSourceDisks.contains(d.diskKey) && !encryptedDiskProfile) {
               log.error("Cannot replicate an encrypted disk to a non-encrypted storage profile");
               throw new StorageProfileEncryptionRequiredException(d.storageProfileId, vmInfo.name);
            }
         }
      } else {
         log.error("Cannot use non-encrypted storage profile for encrypted vmx and/or encrypted disks.");
         throw new StorageProfileEncryptionRequiredException(replicationPlacement.storageProfileId, vmInfo.name);
      }
   }

   public void validateEncryptedStorageProfile(JobExecution<?> jobExecution, ReplicationPlacement replicationPlacement,
      String vmxStorageProfile, List<ReplicaDiskInfo> disks, String vmName) {
      // Validates moving an existing replica: the current destination state (vmxStorageProfile and
      // the replica disks' cryptoKeys) must match the encryption of the new placement in both
      // directions. Blank ids are not resolved to defaults here.
      jobExecution.touch();
      Set<String> encryptionProfiles = getStorageProfiles(Optional.empty(), replicationPlacement.vcId).stream()
         .filter(p -> p.isEncryptionEnabled)
         .map(p -> p.uniqueId)
         .collect(Collectors.toSet());
      jobExecution.touch();
      // The vmx counts as encrypted at the destination when its current profile is in the
      // encrypted set.
      boolean vmxEncryptedAtDestination = encryptionProfiles.contains(vmxStorageProfile);
      Set<Integer> encryptedDisks = disks.stream()
         .filter(d -> d.cryptoKey != null)
         .map(d -> d.diskKey)
         .collect(Collectors.toSet());

      // Only disks in the placement are checked. Example: disk 2000 with a cryptoKey under a
      // non-encrypted profile throws the Required exception, and disk 2001 without a key under an
      // encrypted profile throws the Mismatch exception.
      for (DiskPlacement d : replicationPlacement.disks) {
         boolean encryptedProfile = encryptionProfiles.contains(d.storageProfileId);
         boolean encryptedDisk = encryptedDisks.contains(d.diskKey);

         if (!encryptedProfile && encryptedDisk) {
            log.error("Cannot move an encrypted disk to a non-encrypted profile");
            throw new StorageProfileEncryptionRequiredException(d.storageProfileId, vmName);
         } else if (encryptedProfile && !encryptedDisk) {
            log.error("Cannot move a non-encrypted disk to an encrypted profile");
            throw new StorageProfileEncryptionMismatchException(d.storageProfileId, vmName);
         }
      }

      boolean encryptedVmxProfile = encryptionProfiles.contains(replicationPlacement.storageProfileId);
      // Same two-way rule for the vmx, comparing its new placement profile with its current
      // destination profile.
      if (!encryptedVmxProfile && vmxEncryptedAtDestination) {
         log.error("Cannot move an encrypted vmx to a non-encrypted profile");
         throw new StorageProfileEncryptionRequiredException(replicationPlacement.storageProfileId, vmName);
      } else if (encryptedVmxProfile && !vmxEncryptedAtDestination) {
         log.error("Cannot move a non-encrypted vmx to an encrypted profile");
         throw new StorageProfileEncryptionMismatchException(replicationPlacement.storageProfileId, vmName);
      }
      // Even when the vmx states agree, any encrypted disk needs an encrypted vmx profile, and a
      // null vmx profile id fails here explicitly.
      if (
         !encryptedDisks.isEmpty() && (
            replicationPlacement.storageProfileId == null ||
            !encryptionProfiles.contains(replicationPlacement.storageProfileId)
         )
      ) {
         log.error("Cannot attach an encrypted disk to a non-encrypted vmx");
         throw new StorageProfileEncryptionRequiredException(replicationPlacement.storageProfileId, vmName);
      }
   }

   private static Map<String, Set<String>> extractDistinctStorageProfileToDatastoreIds(
         ReplicationPlacement replicationPlacement, StorageHelper storageHelper) {
      // Groups placed datastores by profile; sets collapse repeats. Example: vmx P on ds-1, disk A
      // with profile P on ds-2, disk B with profile Q on ds-2 gives {P:{ds-1,ds-2}, Q:{ds-2}}.
      Map<String, Set<String>> storageProfileToDatastoreId = new HashMap<>();
      // store vmx as profileId -> dsId
      if (replicationPlacement.storageProfileId != null) {
         storageProfileToDatastoreId.put(replicationPlacement.storageProfileId,
               new HashSet<>(Collections.singleton(replicationPlacement.datastoreId)));
      }
      // store disk as profileId -> set<dsId>
      replicationPlacement.disks.stream().forEach(diskPlacement -> {
         // StorageHelper decides each disk's effective profile; a null result leaves that disk out
         // of the compatibility check.
         String storageProfile = storageHelper.resolveDiskStorageProfileId(diskPlacement, replicationPlacement);
         if (storageProfile != null) {
            Set<String> dsIds = storageProfileToDatastoreId.get(storageProfile);
            if (dsIds != null) {
               dsIds.add(diskPlacement.datastoreId);
            } else {
               storageProfileToDatastoreId.put(storageProfile,
                     new HashSet<>(Collections.singleton(diskPlacement.datastoreId)));
            }
         }
      });
      return storageProfileToDatastoreId;
   }

   public List<StorageProfileInfo> getStorageProfilesForDs(String vcId, String datastoreId) {
      Profile[] profiles = retrieveProfiles(Optional.empty(), vcId, new ResourceType(STORAGE_RESOURCE_TYPE), CATEGORY_REQUIREMENT);
      Set<String> encryptionServiceIds = getEncryptionServiceIds(Optional.empty(), vcId);

      // Runs one placement-solver query per capability-based requirement profile, so the cost
      // grows with the number of profiles. A null hub array means no match, and any fault aborts
      // the whole listing.
      Profile[] matchingProfiles = Arrays.stream(profiles)
            .filter(profile -> profile instanceof CapabilityBasedProfile)
            .map(profile -> (CapabilityBasedProfile) profile)
            .filter(profile -> {
               boolean isMatching = false;
               try {
                  PlacementHub[] matchingDatastores = pbmConnector.withPbmConnection(vcId, pbm -> pbm
                        .getPlacementSolver().queryMatchingHub(null, profile.profileId));
                  if (matchingDatastores != null) {
                     isMatching =  Arrays.stream(matchingDatastores)
                           .filter(r -> r.hubType.equals(DATASTORE_PLACEMENT_HUB))
                           .anyMatch(r -> datastoreId.equals(r.hubId));
                  }
                  return isMatching;
               } catch (PBMFault p) {
                  log.error("Unable retrieve storage profiles for vc and datastore {} {}",
                        new Object[] { vcId, datastoreId, p });
                  throw new FailedToRetrieveStorageProfileDataException();
               }
            }).toArray(Profile[]::new);
      return buildStorageProfileInfos(matchingProfiles, encryptionServiceIds);
   }

   public ComplianceResult[] getRollupComplianceResults(String vcId, String vmMoId) {
      // The VM is referenced by its managed-object id with the virtualMachine object type;
      // serverUuid is left unset.
      ServerObjectRef objectRef = new ServerObjectRef();
      objectRef.key = vmMoId;
      objectRef.objectType = ServerObjectRef.ObjectType.virtualMachine.toString();

      try {
         RollupComplianceResult[] rollupComplianceResult = pbmConnector.withPbmConnection(vcId,
            pbm -> pbm.getComplianceManager().fetchRollupComplianceResult(new ServerObjectRef[]{objectRef})
         );

         // Exactly one rollup result is expected for the single VM ref; null, empty or multiple
         // results give null, as a PBM fault does.
         if (rollupComplianceResult == null || rollupComplianceResult.length != 1) {
            return null;
         }

         RollupComplianceResult vmRollupComplianceResult = rollupComplianceResult[0];
         // The per-entity results inside are split by filterVmStorageProfileId and
         // filterDiskStorageProfileIds.
         return vmRollupComplianceResult.getResult();
      } catch (PBMFault pbmFault) {
         log.error("Unable to query PBM for storage profile compliance results for vm {} in vc {}",
            new Object[] { vmMoId, vcId, pbmFault });
      }
      return null;
   }

   public String filterVmStorageProfileId(ComplianceResult[] complianceResults) {
      String vmStorageProfileId = null;
      if (complianceResults != null && complianceResults.length >= 1) {
         // The first VM-home entry supplies the profile id; null input, an empty array or no home
         // entry all give null.
         vmStorageProfileId = Arrays.stream(complianceResults)
            .filter(r -> isVmHome(r.entity))
            .map(r -> r.getProfile().getUniqueId()).findFirst().orElse(null);
      }
      return vmStorageProfileId;
   }

   public Map<String, String> filterDiskStorageProfileIds(ComplianceResult[] complianceResults) {
      Map<String, String> diskIdToStorageProfileId = new HashMap<>();
      if (complianceResults != null && complianceResults.length >= 1) {
         // disk entity key is '$vmId:$diskId'
         diskIdToStorageProfileId = Arrays.stream(complianceResults)
            .filter(r -> isVmDisk(r.entity))
            .collect(Collectors.toMap(
               r -> r.getEntity().getKey().split(":")[1], r -> r.getProfile().getUniqueId()));
      }
      return diskIdToStorageProfileId;
   }

   private static boolean isVmHome(ServerObjectRef entity) {
      // The constant is on the left, so a null objectType yields false instead of a
      // NullPointerException.
      return ENTITY_VM_TYPE.equals(entity.objectType);
   }

   private static boolean isVmDisk(ServerObjectRef entity) {
      return ENTITY_VM_DISK.equals(entity.objectType);
   }

   private static List<StorageProfileInfo> buildStorageProfileInfos(
         Profile[] storageProfiles, Set<String> encryptionServiceIds) {
      // Keeps the input order and drops non-capability-based profiles; each remaining profile
      // becomes id, name, description and an encryption flag.
      return Arrays.stream(storageProfiles)
         // filter out non capability based profiles
         .filter(p -> p instanceof CapabilityBasedProfile)
         .map(p -> (CapabilityBasedProfile) p)
         .map(p -> new StorageProfileInfo(p.getProfileId().getUniqueId(), p.getName(),
                  p.getDescription(), isEncryptionEnabled(p, encryptionServiceIds)))
         .collect(Collectors.toList());
   }

   private Set<String> getEncryptionServiceIds(Optional<UUID> managerId, String vcId) {
      // Data-service profiles are scanned, and their ids let isEncryptionEnabled recognise
      // requirement profiles that reference an encryption service.
      Profile[] dataServiceProfiles = retrieveProfiles(managerId, vcId, new ResourceType(STORAGE_RESOURCE_TYPE), CATEGORY_DATA_SERVICE);
      return Arrays.stream(dataServiceProfiles)
         // filter out non capability based profiles
         .filter(p -> p instanceof CapabilityBasedProfile)
         .map(p -> (CapabilityBasedProfile) p)
         .filter(p -> isEncryptionService(p))
         .map(p -> p.getProfileId().getUniqueId())
         .collect(Collectors.toSet());
   }

   private static boolean isEncryptionService(CapabilityBasedProfile profile) {
      // Only sub-profile constraints are inspected; any other constraint type counts as not an
      // encryption service.
      if (profile.constraints instanceof SubProfileCapabilityConstraints) {
         SubProfileCapabilityConstraints.SubProfile[] subProfiles =
            ((SubProfileCapabilityConstraints) profile.constraints).getSubProfiles();
         return Arrays.stream(subProfiles)
            .flatMap(subP -> Arrays.stream(subP.capability))
            .map(subPCapability -> subPCapability.getId())
            .anyMatch(uniqueId -> {
               if (ENCRYPTION_NAMESPACE.equals(uniqueId.namespace) && ENCRYPTION_ID.equals(uniqueId.getId())) {
                  return true;
               }
               return false;
            });
      }
      return false;
   }

   private static boolean isEncryptionEnabled(CapabilityBasedProfile profile, Set<String> encryptionServiceIds) {
      if (profile.constraints instanceof SubProfileCapabilityConstraints) {
         SubProfileCapabilityConstraints.SubProfile[] subProfiles =
               ((SubProfileCapabilityConstraints) profile.constraints).getSubProfiles();
         // True when any capability id equals a collected encryption-service id or ENCRYPTION_ID
         // itself; the namespace is not checked here. Example: a requirement capability whose id
         // is the unique id of an encryption data-service profile marks the profile encrypted.
         return Arrays.stream(subProfiles)
               .flatMap(subP -> Arrays.stream(subP.capability))
               .map(subPCapability -> subPCapability.getId())
               .anyMatch(uniqueId -> {
                  if (encryptionServiceIds.contains(uniqueId.id)) {
                     return true;
                  } else if (ENCRYPTION_ID.equals(uniqueId.id)) {
                     return true;
                  }
                  return false;
               });
      }
      return false;
   }

   private Profile[] retrieveProfiles(Optional<UUID> managerId, String vcId, ResourceType resourceType, String profileCategory) {
      try {
         // Two round trips: the ids for the resource type and category, then their contents
         // through the overload below.
         ProfileId[] profileIds = pbmConnector.withPbmConnection(managerId, vcId,
                  pbm -> pbm.getProfileManager().queryProfile(resourceType, profileCategory));
         // A null id array from PBM is reported as a retrieval failure, not as an empty list.
         profileIds = Optional.ofNullable(profileIds)
               .orElseThrow(() -> new FailedToRetrieveStorageProfileDataException());
         return retrieveProfiles(managerId, profileIds, vcId);
      } catch (PBMFault f) {
         log.error("Unable to query PBM for all {}{} storage profile ids on vc {}",
               new Object[] { resourceType, profileCategory, vcId, f });
         throw new FailedToRetrieveStorageProfileDataException();
      }
   }

   private Profile[] retrieveProfiles(Optional<UUID> managerId, ProfileId[] profileIds, String vcId) {
      try {
         // All ids are fetched in one call, and the array is returned as PBM gives it.
         return pbmConnector.withPbmConnection(managerId, vcId, pbm -> pbm.getProfileManager()
               .retrieveContent(profileIds));
      } catch (PBMFault f) {
         log.error("Unable to query PBM for storage profile ids on vc {}", vcId, f);
         throw new FailedToRetrieveStorageProfileDataException();
      }
   }

   private static QueryResult<StorageProfileInfo> getStorageProfileInfoQueryResult(
      StorageProfileQuery query, int limit, int offset, Stream<StorageProfileInfo> spStream
   ) {
      // Name matching is a case-insensitive substring test.
      if (query.name.isPresent()) {
         spStream = spStream.filter(sp -> StringUtils.containsIgnoreCase(sp.name, query.name.get()));
      }
      if (query.ids.isPresent()) {
         // The ids become a set so that each profile's membership check is a hash lookup.
         Set<String> spIds = new HashSet<>(query.ids.orElse(Collections.emptyList()));
         spStream = spStream.filter(sp -> spIds.contains(sp.uniqueId));
      }
      if (query.encrypted.isPresent()) {
         // A profile passes only if its flag equals the requested value, so false keeps only
         // non-encrypted profiles.
         spStream = spStream.filter(sp -> sp.isEncryptionEnabled == query.encrypted.get());
      }
      List<SortingInfo> sort = query.sort.orElse(DEFAULT_SORT);
      spStream = spStream.sorted(new StorageProfileInfoComparator(sort));

      List<StorageProfileInfo> spInfos = spStream.collect(Collectors.toList());

      List<StorageProfileInfo> result;
      // Paging example: five profiles, offset 2 and limit 10 give a toIndex of 12, clipped to 5,
      // so items 2 to 4 are returned. An offset equal to the size yields an empty sublist, and a
      // larger one yields an empty list.
      if (offset > spInfos.size()) {
         result = Collections.emptyList();
      } else {
         int fromIndex = offset;
         int toIndex = limit + offset;
         if (toIndex > spInfos.size()) {
            toIndex = spInfos.size();
         }
         result = spInfos.subList(fromIndex, toIndex);
      }

      // The total passed is the count after filtering and before paging, so clients can compute
      // the page count.
      return new QueryResult<>(result, spInfos.size(), offset, limit);
   }
}
