/*
 * Keeps the latest VM configuration reported for each replication, keyed by replication ID, and
 * records whether the source or the destination replicator sent it. Incoming lists are first cut
 * down to replications whose source or destination replicator is the calling principal. Source
 * reports always overwrite. Destination syncs only fill gaps or replace earlier destination data,
 * and they hand back the source entries that won.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class VmConfigCache {
   private static final Logger log = LoggerFactory.getLogger(VmConfigCache.class);

   /**
    * A concurrent map, so putAll, compute, get and remove can run from several threads; compute
    * makes each per-ID check-and-replace atomic.
    */
   private final Map<String, VmConfigWrapper> cache = new ConcurrentHashMap<>();

   protected @Autowired ReplicationRepo replicationRepo;
   protected @Autowired H4SecurityHolder securityHolder;

   /**
    * Replaces any cached entry for the filtered IDs without checking its origin, because source
    * data takes priority.
    */
   public void onSourceVmChanges(List<VmConfigInfo> vmConfigs) {
      Map<String, VmConfigWrapper> wrappers = buildWrapperMap(vmConfigs, VmConfigWrapper.Origin.SOURCE_REPLICATOR);
      log.debug("Updating the cache with {} new entries", wrappers.size());
      cache.putAll(wrappers);
      log.trace("Updated the cached with {}", wrappers.values());
   }

   public List<VmConfigInfo> onDestinationSync(List<VmConfigInfo> vmConfigs) {
      Map<String, VmConfigWrapper> wrappers = buildWrapperMap(vmConfigs, VmConfigWrapper.Origin.DESTINATION_REPLICATOR);
      List<VmConfigInfo> updatedInfos = new ArrayList<>();

      wrappers.keySet().forEach(id -> {
         VmConfigWrapper wrapper = wrappers.get(id);
         // For each ID: an empty slot takes the destination info; a source entry is kept and its
         // info is returned; an older destination entry is overwritten. Example: the cache holds
         // source info S for r1, and a sync brings D1 for r1 and D2 for r2. The cache keeps S for
         // r1, stores D2 for r2, and the method returns [S].
         cache.compute(id, (unused, current) -> {
            if (current == null) {
               log.debug("Caching {} for {} for the first time", wrapper, id);
               return wrapper;
            } else if (current.origin == VmConfigWrapper.Origin.SOURCE_REPLICATOR) {
               log.debug("Discarding outdated vm info {}, we already have amore recent entry {}", wrapper, current);
               updatedInfos.add(current.info);
               return current;
            } else {
               return wrapper;
            }
         });
      });

      return updatedInfos;
   }

   public VmConfigInfo get(String replicationId) {
      VmConfigWrapper wrapper = cache.get(replicationId);
      // Returns null both when the ID was never cached and after remove.
      return wrapper == null ? null : wrapper.info;
   }

   public void remove(String replicationId) {
      VmConfigWrapper wrapper = cache.remove(replicationId);
      log.debug("Discarding cached entry {} for {}", wrapper, replicationId);
   }

   /**
    * Wraps each config, keys it by its replication ID, then drops the IDs that the calling
    * replicator does not own for the given origin. Collectors.toMap throws IllegalStateException
    * if two configs share a replication ID, and UUID.fromString throws if the principal is not a
    * UUID string.
    */
   private Map<String, VmConfigWrapper> buildWrapperMap(List<VmConfigInfo> vmConfigs, VmConfigWrapper.Origin origin) {
      Map<String, VmConfigWrapper> wrappers = vmConfigs.stream()
         .map( config -> new VmConfigWrapper(config, origin) )
         .collect(Collectors.toMap( w -> w.info.vmRef.replicationId, Function.identity()));

      UUID replicatorId = UUID.fromString(securityHolder.getPrincipal());
      Set<String> replicationIds = origin == VmConfigWrapper.Origin.SOURCE_REPLICATOR
         ? replicationRepo.filterBySourceReplicatorId(wrappers.keySet(), replicatorId)
         : replicationRepo.filterByDestinationReplicatorId(wrappers.keySet(), replicatorId);

      // Calling retainAll on the key set view also removes those entries from wrappers itself.
      wrappers.keySet().retainAll(replicationIds);

      return wrappers;
   }

   static class VmConfigWrapper {
      final VmConfigInfo info;
      final Origin origin;

      private VmConfigWrapper(VmConfigInfo info, Origin origin) {
         this.info = info;
         this.origin = origin;
      }

      @SuppressWarnings("SimplifiableIfStatement")
      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (!(o instanceof VmConfigWrapper)) return false;

         VmConfigWrapper wrapper = (VmConfigWrapper) o;

         if (info != null ? !info.equals(wrapper.info) : wrapper.info != null) return false;
         return origin == wrapper.origin;
      }

      @Override
      public int hashCode() {
         int result = info != null ? info.hashCode() : 0;
         result = 31 * result + (origin != null ? origin.hashCode() : 0);
         return result;
      }

      @Override
      public String toString() {
         return "VmConfigWrapper{" +
            "info=" + info +
            ", origin=" + origin +
            '}';
      }

      enum Origin {
         //info was received from a message sent by a source replicator of a replication
         SOURCE_REPLICATOR,
         //info was received from a message sent by a destination replicator of a replication
         DESTINATION_REPLICATOR
      }
   }

}
