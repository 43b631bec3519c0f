package com.vmware.h4.manager.api.spaf;

import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.OverallHealth;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Immutable filter, sort and paging settings for listing replications. Every with* and sortBy*
 * method returns a new instance and leaves this one unchanged, so one base query can be extended
 * into several without them affecting each other.
 */
public class ReplicationQuery extends PeerQuery {

   /**
    * Sort field names as plain strings. The set is unmodifiable, so adding to it throws
    * UnsupportedOperationException.
    */
   public static final Set<String> SUPPORTED_SORTING_FIELDS = Collections.unmodifiableSet(new HashSet<>(
         Arrays.asList("vmName", "sourceVmEncrypted", "lastUpdated", "rpo", "sourceReplicatorId", "destinationReplicatorId")));

   public final Optional<List<String>> ids;
   public final Optional<DataConnectionState> dataConnectionState;
   public final Optional<OverallHealth> overallHealth;
   public final Optional<String> sourceSite;
   public final Optional<String> destinationSite;
   public final Optional<Boolean> isMigration;
   public final Optional<String> vmName;
   public final Optional<Boolean> sourceVmEncrypted;
   public final Optional<Integer> minRpo;
   public final Optional<Integer> maxRpo;
   public final Optional<RecoveryState> recoveryState;
   public final Optional<UUID> sourceReplicatorId;
   public final Optional<UUID> destinationReplicatorId;
   /**
    * A new field must be threaded through both constructors, every copy method, equals, hashCode
    * and toString. Otherwise copies silently drop it or equal-looking queries compare unequal.
    */
   public final Optional<List<SortingInfo>> sort;

   /**
    * All seventeen settings start absent: no filters, no sort, no site, limit or offset. The
    * argument count and order must match the full constructor.
    */
   public ReplicationQuery() {
      this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
          Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
          Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
   }

   /**
    * Arguments are positional, and several share a type: sourceSite and destinationSite, minRpo
    * and maxRpo, the two replicator IDs, and isMigration and sourceVmEncrypted. A swapped pair
    * compiles without complaint. site, limit and offset come last and go to the superclass.
    */
   public ReplicationQuery(Optional<List<String>> ids, Optional<DataConnectionState> dataConnectionState,
         Optional<OverallHealth> overallHealth, Optional<String> sourceSite, Optional<String> destinationSite,
         Optional<Boolean> isMigration, Optional<String> vmName, Optional<Boolean> sourceVmEncrypted,
         Optional<Integer> minRpo, Optional<Integer> maxRpo, Optional<RecoveryState> recoveryState,
         Optional<UUID> sourceReplicatorId, Optional<UUID> destinationReplicatorId,
         Optional<List<SortingInfo>> sort, Optional<String> site, Optional<Integer> limit, Optional<Integer> offset) {
      // Values are stored exactly as passed. A null Optional is not rejected here.
      super(site, limit, offset);

      this.ids = ids;
      this.dataConnectionState = dataConnectionState;
      this.overallHealth = overallHealth;
      this.sourceSite = sourceSite;
      this.destinationSite = destinationSite;
      this.isMigration = isMigration;
      this.vmName = vmName;
      this.sourceVmEncrypted = sourceVmEncrypted;
      this.minRpo = minRpo;
      this.maxRpo = maxRpo;
      this.recoveryState = recoveryState;
      this.sourceReplicatorId = sourceReplicatorId;
      this.destinationReplicatorId = destinationReplicatorId;
      this.sort = sort;
   }

   /**
    * Optional.of throws NullPointerException on null, so passing null fails rather than clearing
    * the filter. The same holds for every copy method that takes an object. No copy method clears
    * a filter; a setting is absent only if it was never set.
    */
   public ReplicationQuery withIds(List<String> replicationIds) {
      return new ReplicationQuery(Optional.of(replicationIds), dataConnectionState,
            overallHealth, sourceSite, destinationSite, isMigration, vmName, sourceVmEncrypted, minRpo, maxRpo,
            recoveryState, sourceReplicatorId, destinationReplicatorId, sort, site, limit, offset);
   }

   /**
    * @param dataConnectionState - data connection state.
    * @return copy of this query with new filter settings.
    */
   public ReplicationQuery withDataConnectionState(DataConnectionState dataConnectionState) {
      return new ReplicationQuery(ids, Optional.of(dataConnectionState), overallHealth, sourceSite,
            destinationSite, isMigration, vmName, sourceVmEncrypted, minRpo, maxRpo, recoveryState,
            sourceReplicatorId, destinationReplicatorId, sort, site, limit, offset);
   }

   /**
    * @param overallHealth - overall health for replication.
    * @return copy of this query with new filter settings.
    */
   public ReplicationQuery withOverallHealth(OverallHealth overallHealth) {
      return new ReplicationQuery(ids, dataConnectionState, Optional.of(overallHealth), sourceSite,
            destinationSite, isMigration, vmName, sourceVmEncrypted, minRpo, maxRpo, recoveryState,
            sourceReplicatorId, destinationReplicatorId, sort, site, limit, offset);
   }

   /**
    * @param sourceSite - source site.
    * @return copy of this query with new filter settings.
    */
   public ReplicationQuery withSourceSite(String sourceSite) {
      return new ReplicationQuery(ids, dataConnectionState, overallHealth, Optional.of(sourceSite),
            destinationSite, isMigration, vmName, sourceVmEncrypted, minRpo, maxRpo, recoveryState,
            sourceReplicatorId, destinationReplicatorId, sort, site, limit, offset);
   }

   /**
    * @param destinationSite - destination site.
    * @return copy of this query with new filter settings.
    */
   public ReplicationQuery withDestinationSite(String destinationSite) {
      return new ReplicationQuery(ids, dataConnectionState, overallHealth, sourceSite,
            Optional.of(destinationSite), isMigration, vmName, sourceVmEncrypted, minRpo, maxRpo,
            recoveryState, sourceReplicatorId, destinationReplicatorId, sort, site, limit, offset);
   }

   /**
    * @param isMigration - isMigration flag.
    * @return copy of this query with new filter settings.
    */
   public ReplicationQuery withIsMigration(boolean isMigration) {
      // The primitive argument is boxed, so this filter can be set to false but never back to
      // absent.
      return new ReplicationQuery(ids, dataConnectionState, overallHealth, sourceSite,
            destinationSite, Optional.of(isMigration), vmName, sourceVmEncrypted, minRpo, maxRpo,
            recoveryState, sourceReplicatorId, destinationReplicatorId, sort, site, limit, offset);
   }

   /**
    * @param vmName - VM name.
    * @return copy of this query with new filter settings.
    */
   public ReplicationQuery withVmName(String vmName) {
      return new ReplicationQuery(ids, dataConnectionState, overallHealth, sourceSite,
            destinationSite, isMigration, Optional.of(vmName), sourceVmEncrypted, minRpo, maxRpo,
            recoveryState, sourceReplicatorId, destinationReplicatorId, sort, site, limit, offset);
   }

   /**
    * @param minRpo - minimal Recovery Point Objective.
    * @return copy of this query with new filter settings.
    */
   public ReplicationQuery withMinRpo(int minRpo) {
      // minRpo and maxRpo are stored independently. Nothing here checks that the minimum does not
      // exceed the maximum.
      return new ReplicationQuery(ids, dataConnectionState, overallHealth, sourceSite,
            destinationSite, isMigration, vmName, sourceVmEncrypted, Optional.of(minRpo), maxRpo,
            recoveryState, sourceReplicatorId, destinationReplicatorId, sort, site, limit, offset);
   }

   /**
    * @param maxRpo - maximum Recovery Point Objective.
    * @return copy of this query with new filter settings.
    */
   public ReplicationQuery withMaxRpo(int maxRpo) {
      return new ReplicationQuery(ids, dataConnectionState, overallHealth, sourceSite,
            destinationSite, isMigration, vmName, sourceVmEncrypted, minRpo, Optional.of(maxRpo),
            recoveryState, sourceReplicatorId, destinationReplicatorId, sort, site, limit, offset);
   }

   /**
    * @param recoveryState - recovery state.
    * @return copy of this query with new filter settings.
    */
   public ReplicationQuery withRecoveryState(RecoveryState recoveryState) {
      return new ReplicationQuery(ids, dataConnectionState, overallHealth, sourceSite,
            destinationSite, isMigration, vmName, sourceVmEncrypted, minRpo, maxRpo,
            Optional.of(recoveryState), sourceReplicatorId, destinationReplicatorId, sort, site,
            limit, offset);
   }

   /**
    * @param sourceReplicatorId - source replicator id.
    * @return copy of this query with new filter settings.
    */
   public ReplicationQuery withSourceReplicatorId(UUID sourceReplicatorId) {
      return new ReplicationQuery(ids, dataConnectionState, overallHealth, sourceSite,
            destinationSite, isMigration, vmName, sourceVmEncrypted, minRpo, maxRpo, recoveryState,
            Optional.of(sourceReplicatorId), destinationReplicatorId, sort, site, limit, offset);
   }

   /**
    * @param destinationReplicatorId - destination replicator ID.
    * @return copy of this query with new filter settings.
    */
   public ReplicationQuery withDestinationReplicatorId(UUID destinationReplicatorId) {
      return new ReplicationQuery(ids, dataConnectionState, overallHealth, sourceSite,
            destinationSite, isMigration, vmName, sourceVmEncrypted, minRpo, maxRpo, recoveryState,
            sourceReplicatorId, Optional.of(destinationReplicatorId), sort, site, limit, offset);
   }

   /**
    * @param sort - list of sorting directives.
    * @return copy of this query with new filter settings.
    */
   public ReplicationQuery withSort(List<SortingInfo> sort) {
      // Replaces the whole directive list with the one given.
      return new ReplicationQuery(ids, dataConnectionState, overallHealth, sourceSite,
            destinationSite, isMigration, vmName, sourceVmEncrypted, minRpo, maxRpo, recoveryState,
            sourceReplicatorId, destinationReplicatorId, Optional.of(sort), site, limit, offset);
   }

   /**
    * Indicates that the replications should be sorted by VM name in the specified direction.
    * Returns the query with the new sort settings.
    */
   public ReplicationQuery sortByVmName(SortingInfo.Direction direction) {
      // The current directives are handed to withSortInfo along with the new field. Its result
      // then replaces sort through withSort.
      return withSort(withSortInfo("vmName", direction, sort));
   }

   /**
    * Indicates that the replications should be sorted by the date when they were last updated in
    * the specified direction.
    * Returns the query with the new sort settings.
    */
   public ReplicationQuery sortByLastUpdated(SortingInfo.Direction direction) {
      return withSort(withSortInfo("lastUpdated", direction, sort));
   }

   /**
    * Indicates that the replications should be sorted by the flag declaring if the source VM is
    * encrypted in the specified direction.
    * Returns the query with the new sort settings.
    */
   public ReplicationQuery sortBySourceVmEncrypted(SortingInfo.Direction direction) {
      return withSort(withSortInfo("sourceVmEncrypted", direction, sort));
   }

   /**
    * @param site - site ID.
    * @return copy of this query with new filter settings.
    */
   public ReplicationQuery withSite(String site) {
      return new ReplicationQuery(ids, dataConnectionState, overallHealth, sourceSite,
            destinationSite, isMigration, vmName, sourceVmEncrypted, minRpo, maxRpo, recoveryState,
            sourceReplicatorId, destinationReplicatorId, sort, Optional.of(site), limit, offset);
   }

   /**
    * @param limit - maximum number of results to be returned in this query.
    * @return copy of this query with the new limit.
    */
   @Override
   public ReplicationQuery withLimit(int limit) {
      // Overridden so the copy keeps the ReplicationQuery type and every filter, and calls can
      // keep chaining.
      return new ReplicationQuery(ids, dataConnectionState, overallHealth, sourceSite,
            destinationSite, isMigration, vmName, sourceVmEncrypted, minRpo, maxRpo, recoveryState,
            sourceReplicatorId, destinationReplicatorId, sort, site, Optional.of(limit), offset);
   }

   /**
    * @param offset - offset of the first item this query will return,
    *    counting from the beginning of the collection.
    * @return copy of this query with the new offset.
    */
   @Override
   public ReplicationQuery withOffset(int offset) {
      return new ReplicationQuery(ids, dataConnectionState, overallHealth, sourceSite,
            destinationSite, isMigration, vmName, sourceVmEncrypted, minRpo, maxRpo, recoveryState,
            sourceReplicatorId, destinationReplicatorId, sort, site, limit, Optional.of(offset));
   }

   /**
    * Any ReplicationQuery, including a subclass instance, may compare equal. site, limit and
    * offset are not compared here, so super.equals has to cover them.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof ReplicationQuery)) return false;
      if (!super.equals(o)) return false;
      ReplicationQuery that = (ReplicationQuery) o;
      return Objects.equals(ids, that.ids) &&
            Objects.equals(dataConnectionState, that.dataConnectionState) &&
            Objects.equals(overallHealth, that.overallHealth) &&
            Objects.equals(sourceSite, that.sourceSite) &&
            Objects.equals(destinationSite, that.destinationSite) &&
            Objects.equals(isMigration, that.isMigration) &&
            Objects.equals(vmName, that.vmName) &&
            Objects.equals(sourceVmEncrypted, that.sourceVmEncrypted) &&
            Objects.equals(minRpo, that.minRpo) &&
            Objects.equals(maxRpo, that.maxRpo) &&
            Objects.equals(recoveryState, that.recoveryState) &&
            Objects.equals(sourceReplicatorId, that.sourceReplicatorId) &&
            Objects.equals(destinationReplicatorId, that.destinationReplicatorId) &&
            Objects.equals(sort, that.sort);
   }

   /**
    * Includes super.hashCode(), so equal queries hash alike only while the superclass keeps its
    * equals and hashCode in step.
    */
   @Override
   public int hashCode() {
      return Objects.hash(super.hashCode(), ids, dataConnectionState, overallHealth, sourceSite,
          destinationSite, isMigration, vmName, sourceVmEncrypted, minRpo, maxRpo, recoveryState,
          sourceReplicatorId, destinationReplicatorId, sort);
   }

   /**
    * Optional fields print in Optional's own form, e.g. vmName=Optional[web01] when set or
    * vmName=Optional.empty when absent.
    */
   @Override
   public String toString() {
      return "ReplicationQuery{" +
            "ids=" + ids +
            ", dataConnectionState=" + dataConnectionState +
            ", overallHealth=" + overallHealth +
            ", sourceSite=" + sourceSite +
            ", destinationSite=" + destinationSite +
            ", isMigration=" + isMigration +
            ", vmName=" + vmName +
            ", sourceVmEncrypted=" + sourceVmEncrypted +
            ", minRpo=" + minRpo +
            ", maxRpo=" + maxRpo +
            ", recoveryState=" + recoveryState +
            ", sourceReplicatorId=" + sourceReplicatorId +
            ", destinationReplicatorId=" + destinationReplicatorId +
            ", sort=" + sort +
            ", site=" + site +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
   }
}
