/*
 * Checks that each replication's destination placement and replicated disks sit on datastores that
 * exist in vCenter inventory and are not in maintenance. Where a storage profile is given, it also
 * checks that the profile exists and that it lists that datastore. Replications are grouped by
 * vCenter, so datastores and profiles are fetched once per vCenter through paged queries.
 * Profile-to-datastore lookups are cached for the duration of that vCenter's loop. Each
 * replication gets one FAILURE result for its first bad location, or a SUCCESS result if every
 * location passes.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.api.DatastoreInfo;
import com.vmware.h4.common.api.spaf.DatastoreQuery;
import com.vmware.h4.common.api.spaf.StorageProfileQuery;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;
import com.vmware.h4.exceptions.common.StorageProfileNotFoundException;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.exceptions.IncompatibleStorageProfileException;
import com.vmware.h4.replicator.api.exceptions.InvalidReplicationStorageException;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.vc.PbmService;
import com.vmware.h4.replicator.vc.inventory.VcInventoryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReplicationPlacementValidationService {

   private static Logger log = LoggerFactory.getLogger(ReplicationPlacementValidationService.class);

   @Autowired
   protected VcInventoryService vcInventoryService;

   @Autowired
   protected DestinationReplicationRepo destRepo;

   @Autowired
   protected PbmService pbmService;

   public Set<ValidationResult> validateReplicationPlacements(Set<String> replicationIds, Runnable keepAliveHandler) {
      final Set<ValidationResult> results = new HashSet<>();

      final Map<String, ReplicationPlacement> placements = destRepo.getReplicationPlacements(replicationIds);

      // Groups replication locations by vCenter id, calling getReplicatedDisks once per
      // replication. A null vcId makes groupingBy throw NullPointerException.
      final Map<String, Set<ReplicationLocation>> locationsByVc = placements.entrySet().stream()
            .collect(Collectors.groupingBy(
                  r -> r.getValue().vcId,
                  Collectors.mapping(r -> ReplicationLocation
                     .fromPlacement(r.getKey(), r.getValue(), destRepo.getReplicatedDisks(r.getKey())), Collectors.toSet())));

      for (Map.Entry<String, Set<ReplicationLocation>> repLocByVc : locationsByVc.entrySet()) {
         final String vcId = repLocByVc.getKey();
         // Gathers the ids across all replications of this vCenter, so inventory is queried once
         // per vCenter rather than once per location.
         final Set<String> allRepDatastores = new HashSet<>();
         final Set<String> allRepStorageProfiles = new HashSet<>();
         repLocByVc.getValue().forEach(rl -> {
            rl.locations.forEach(l -> {
               allRepDatastores.add(l.datastoreId);
               if (l.storageProfile != null) {
                  allRepStorageProfiles.add(l.storageProfile);
               }
            });
         });

         final Map<String, DatastoreInfo> invDatastores = fetchDatastores(vcId, allRepDatastores);
         final Set<String> invStorageProfiles = fetchStorageProfiles(vcId, allRepStorageProfiles);

         // cache list of matching datastores per storage profile
         final Map<String, Set<String>> spToDatastoresMap = new HashMap<>();

         // The label lets the first failing location end all checks for that replication and skip
         // its success result. The result is one entry per replication, unless an exception other
         // than StorageProfileNotFoundException escapes.
         nextReplication:
         for (ReplicationLocation replicationLocation : repLocByVc.getValue()) {
            for (DatastoreLocation location : replicationLocation.locations) {
               // Called once per location, before its checks, so long validations keep reporting
               // progress.
               keepAlive(keepAliveHandler);

               // A datastore absent from inventory fails, and so does one whose maintenanceMode is
               // anything but "normal", including null.
               if (!invDatastores.containsKey(location.datastoreId) ||
                     !"normal".equals(invDatastores.get(location.datastoreId).maintenanceMode)) {
                  results.add(validationFail(ValidationResult.ValidationType.PLACEMENT, replicationLocation.replicationId,
                        Set.of(new ApiError(new InvalidReplicationStorageException(), null))));
                  continue nextReplication;
               }

               // A null profile means the default profile, so only the datastore check above
               // applies.
               if (location.storageProfile != null) {
                  if (!invStorageProfiles.contains(location.storageProfile)) {
                     results.add(validationFail(ValidationResult.ValidationType.PLACEMENT, replicationLocation.replicationId,
                           Set.of(new ApiError(new InvalidReplicationStorageException(), null))));
                     continue nextReplication;
                  } else {
                     try {
                        // Example: two disks with profile P on ds1 and ds2 lead to a single
                        // pbmService call. If that call throws, computeIfAbsent records nothing,
                        // so a later location with P queries again.
                        Set<String> matchingDatastores = spToDatastoresMap.computeIfAbsent(
                           location.storageProfile, sp -> new HashSet<>(pbmService.getDatastoresForStorageProfile(vcId, sp)));
                        if (!matchingDatastores.contains(location.datastoreId)) {
                           results.add(validationFail(ValidationResult.ValidationType.PLACEMENT, replicationLocation.replicationId,
                                 Set.of(new ApiError(new IncompatibleStorageProfileException(location.storageProfile), null))));
                           continue nextReplication;
                        }
                     } catch (StorageProfileNotFoundException e) {
                        results.add(validationFail(ValidationResult.ValidationType.PLACEMENT, replicationLocation.replicationId,
                              Set.of(new ApiError(new InvalidReplicationStorageException(), null))));
                        continue nextReplication;
                     }
                  }
               }
            }

            // Reached only when every location of this replication passed.
            results.add(new ValidationResult(System.currentTimeMillis(),
                  String.valueOf(ValidationResult.Result.SUCCESS), Collections.emptySet(),
                  String.valueOf(ValidationResult.ValidationType.PLACEMENT), replicationLocation.replicationId));
         }
      }

      return results;
   }

   /**
    * Keys datastores by moRef so the validation loop can look up location.datastoreId directly.
    * Two items with the same moRef would make toMap throw IllegalStateException.
    */
   protected Map<String, DatastoreInfo> fetchDatastores(String vcId, Set<String> datastoreIds) {
      final int pageSize = 100;
      final DatastoreQuery query = new DatastoreQuery()
            .withIds(new ArrayList<>(datastoreIds))
            .withLimit(pageSize);

      // The offset is page * pageSize: page 0 gives 0, and page 2 gives 200.
      return queryAll(page -> vcInventoryService.getPagedDatastores(vcId, query.withOffset(page * pageSize)))
            .stream()
            .collect(Collectors.toMap(ds -> ds.moRef, Function.identity()));
   }

   protected Set<String> fetchStorageProfiles(String vcId, Set<String> storageProfileIds) {
      final int pageSize = 100;
      final StorageProfileQuery query = new StorageProfileQuery()
            .withIds(new ArrayList<>(storageProfileIds))
            .withLimit(pageSize);

      // Only the profiles' uniqueId values are kept; the validation loop compares them with
      // location.storageProfile.
      return queryAll(page -> pbmService.getStorageProfiles(Optional.empty(), vcId, query.withOffset(page * pageSize)))
            .stream()
            .map(sp -> sp.uniqueId)
            .collect(Collectors.toSet());
   }

   /**
    * Calls queryFunc with page 0, 1, 2 and so on. It stops once the distinct items collected reach
    * total, or a page comes back shorter than its limit. Example: total 250 with limit 100 gives
    * pages of 100, 100 and 50, and the short third page ends the loop. An empty first page ends it
    * after one call.
    */
   protected <R> Set<R> queryAll(Function<Integer, QueryResult<R>> queryFunc) {
      final Set<R> allItems = new HashSet<>();
      int page = 0;
      QueryResult<R> qr = null;
      do {
         qr = queryFunc.apply(page++);
         allItems.addAll(qr.items);
      } while (qr.total > allItems.size() && qr.items.size() == qr.limit);
      return allItems;
   }

   protected ValidationResult validationFail(ValidationResult.ValidationType validationType, String resourceId, Set<ApiError> errors) {
      return new ValidationResult(System.currentTimeMillis(), String.valueOf(ValidationResult.Result.FAILURE), errors,
            String.valueOf(validationType), resourceId);
   }

   /**
    * A null handler is allowed. Any exception the handler throws is swallowed, so progress
    * reporting can never abort validation.
    */
   protected void keepAlive(Runnable keepAliveHandler) {
      if (keepAliveHandler != null) {
         try {
            keepAliveHandler.run();
         } catch (Exception e) {
            // intentionally ignore
         }
      }
   }

   /**
    * All distinct datastore and profile pairs one replication uses, from its placement and from
    * each replicated disk.
    */
   protected static class ReplicationLocation {

      public final String replicationId;

      public final Set<DatastoreLocation> locations;

      public static ReplicationLocation fromPlacement(String replicationId,
                                                      ReplicationPlacement placement,
                                                      List<ReplicaDiskInfo> replicatedDisks) {
         // A set collapses repeats. Placement and two disks all on ds1 with no profile give a
         // single location to check.
         final Set<DatastoreLocation> locations = new HashSet<>();
         locations.add(new DatastoreLocation(placement.storageProfileId, placement.datastoreId));
         locations.addAll(replicatedDisks.stream()
               .map(d -> new DatastoreLocation(d.storageProfileId, d.datastoreId))
               .collect(Collectors.toSet()));

         return new ReplicationLocation(replicationId, locations);
      }

      public ReplicationLocation(String replicationId, Set<DatastoreLocation> locations) {
         this.replicationId = replicationId;
         this.locations = locations;
      }

      /**
       * Value equality lets the grouping collector's set drop identical entries.
       */
      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         if (o == null || getClass() != o.getClass()) {
            return false;
         }
         ReplicationLocation that = (ReplicationLocation) o;
         return Objects.equals(replicationId, that.replicationId) &&
               Objects.equals(locations, that.locations);
      }

      @Override
      public int hashCode() {
         return Objects.hash(replicationId, locations);
      }
   }

   /**
    * One place data lives: a datastore plus an optional storage profile. Value equality makes
    * repeated pairs collapse in a set.
    */
   protected static class DatastoreLocation {

      public final String storageProfile; // can be null, means 'default storage profile'

      public final String datastoreId;

      public DatastoreLocation(String storageProfile, String datastoreId) {
         this.storageProfile = storageProfile;
         this.datastoreId = datastoreId;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         if (o == null || getClass() != o.getClass()) {
            return false;
         }
         DatastoreLocation that = (DatastoreLocation) o;
         return Objects.equals(storageProfile, that.storageProfile) &&
               Objects.equals(datastoreId, that.datastoreId);
      }

      @Override
      public int hashCode() {
         return Objects.hash(storageProfile, datastoreId);
      }
   }
}
