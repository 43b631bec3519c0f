/*
 * Immutable filter, sort and paging description for VM replication listings. The full constructor
 * takes every criterion as an Optional and hands source org, site, sort, limit and offset to
 * AbstractQuery, keeping the rest in its own final fields. Each with method builds a changed copy
 * through the private copy method, which varies only those values plus source site, ids and
 * template inclusion, so the receiver never changes. toString prints every criterion, inherited
 * ones included.
 */
package com.vmware.h4.cloud.api.spaf;

import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.model.peer.SiteType;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.OverallHealth;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class VmReplicationQuery extends AbstractQuery {

   /**
    * Unmodifiable set of the field names published for sorting. lastUpdated is sortable although
    * the filters use lastUpdatedBefore and lastUpdatedAfter, and sourceOrg and site, kept by the
    * superclass, are sortable too.
    */
   public static final Set<String> SORTING_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
         "vmName", "owner", "sourceSite", "sourceVdcName", "sourceOrg", "site", "destinationVdcName",
         "destinationOrg", "lastUpdated", "slaProfileDisplayName")));

   public final Optional<String> owner;
   public final Optional<String> sourceVdcId;
   public final Optional<String> sourceVdcName;
   public final Optional<String> sourceSite;
   public final Optional<SiteType> sourceSiteType;
   public final Optional<String> sourceVimServerUuid;
   public final Optional<String> vmId;
   public final Optional<String> vmName;
   public final Optional<String> storageProfile;
   public final Optional<String> destinationOrg;
   public final Optional<String> destinationVdcId;
   public final Optional<String> destinationVdcName;
   public final Optional<SiteType> destinationSiteType;
   public final Optional<String> vimServerInstanceUuid;
   public final Optional<String> datastoreMoref;
   public final Optional<String> recoveredVmId;
   /**
    * An Optional<Boolean> has three states: empty means the criterion was not given, which differs
    * from false.
    */
   public final Optional<Boolean> isMigration;
   public final Optional<String> slaProfileId;
   public final Optional<String> slaProfileDisplayName;
   /**
    * Set only as a whole list through withIds, where Optional.of rejects a null list with
    * NullPointerException.
    */
   public final Optional<List<String>> ids;
   public final Optional<Long> lastUpdatedBefore;
   public final Optional<Long> lastUpdatedAfter;
   public final Optional<DataConnectionState> dataConnectionState;
   public final Optional<OverallHealth> overallHealth;
   public final Optional<String> dataEngine;
   public final Optional<Boolean> includeTemplates;
   /**
    * minRpo and maxRpo are separate optional bounds; the constructor does not check that the first
    * is at most the second.
    */
   public final Optional<Integer> minRpo;
   public final Optional<Integer> maxRpo;
   public final Optional<RecoveryState> recoveryState;
   public final Optional<Boolean> usesRtVm;
   public final Optional<String> rtVmId;

   /**
    * Every criterion is empty, giving a query that filters nothing and leaves sort and paging
    * unset.
    */
   public VmReplicationQuery() {
      this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
   }

   /**
    * sourceOrg sits sixth, and site, limit and offset come last. Nearly every parameter is an
    * Optional of String or Integer, so swapped arguments still compile, and callers must follow
    * this order exactly.
    */
   public VmReplicationQuery(Optional<String> owner,
         Optional<String> sourceVdcId,
         Optional<String> sourceVdcName,
         Optional<String> sourceSite,
         Optional<SiteType> sourceSiteType,
         Optional<String> sourceOrg,
         Optional<String> sourceVimServerUuid,
         Optional<String> vmId,
         Optional<String> vmName,
         Optional<String> storageProfile,
         Optional<String> destinationOrg,
         Optional<String> destinationVdcId,
         Optional<String> destinationVdcName,
         Optional<SiteType> destinationSiteType,
         Optional<String> vimServerInstanceUuid,
         Optional<String> datastoreMoref,
         Optional<String> recoveredVmId,
         Optional<Boolean> isMigration,
         Optional<String> slaProfileId,
         Optional<String> slaProfileDisplayName,
         Optional<List<String>> ids,
         Optional<Long> lastUpdatedBefore,
         Optional<Long> lastUpdatedAfter,
         Optional<List<SortingInfo>> sort,
         Optional<DataConnectionState> dataConnectionState,
         Optional<OverallHealth> overallHealth,
         Optional<String> dataEngine,
         Optional<Boolean> includeTemplates,
         Optional<Integer> minRpo,
         Optional<Integer> maxRpo,
         Optional<RecoveryState> recoveryState,
         Optional<Boolean> usesRtVm,
         Optional<String> rtVmId,
         Optional<String> site,
         Optional<Integer> limit,
         Optional<Integer> offset) {
      // sourceOrg, site, sort, limit and offset live in AbstractQuery; this class reads them back
      // as inherited fields.
      super(sourceOrg, site, sort, limit, offset);
      this.owner = owner;
      this.sourceVdcId = sourceVdcId;
      this.sourceVdcName = sourceVdcName;
      this.sourceSite = sourceSite;
      this.sourceSiteType = sourceSiteType;
      this.sourceVimServerUuid = sourceVimServerUuid;
      this.vmId = vmId;
      this.vmName = vmName;
      this.storageProfile = storageProfile;
      this.destinationOrg = destinationOrg;
      this.destinationVdcId = destinationVdcId;
      this.destinationVdcName = destinationVdcName;
      this.destinationSiteType = destinationSiteType;
      this.vimServerInstanceUuid = vimServerInstanceUuid;
      this.datastoreMoref = datastoreMoref;
      this.recoveredVmId = recoveredVmId;
      this.isMigration = isMigration;
      this.slaProfileId = slaProfileId;
      this.slaProfileDisplayName = slaProfileDisplayName;
      this.ids = ids;
      this.lastUpdatedBefore = lastUpdatedBefore;
      this.lastUpdatedAfter = lastUpdatedAfter;
      this.dataConnectionState = dataConnectionState;
      this.overallHealth = overallHealth;
      this.dataEngine = dataEngine;
      this.includeTemplates = includeTemplates;
      this.minRpo = minRpo;
      this.maxRpo = maxRpo;
      this.recoveryState = recoveryState;
      this.usesRtVm = usesRtVm;
      this.rtVmId = rtVmId;
   }

   /**
    * Keeps every criterion except the eight passed in, whose order here differs from the
    * constructor's; copy puts each into its slot. For example, withSite("s1") passes
    * Optional.of("s1") as site, while sourceOrg, sourceSite, ids, includeTemplates, sort, limit
    * and offset stay as they are.
    */
   private VmReplicationQuery copy(Optional<String> sourceOrg, Optional<String> sourceSite, Optional<List<String>> ids, Optional<Boolean> includeTemplates, Optional<List<SortingInfo>> sort, Optional<String> site, Optional<Integer> limit, Optional<Integer> offset) {
      return new VmReplicationQuery(owner, sourceVdcId, sourceVdcName, sourceSite, sourceSiteType, sourceOrg, sourceVimServerUuid, vmId, vmName, storageProfile, destinationOrg, destinationVdcId, destinationVdcName, destinationSiteType, vimServerInstanceUuid, datastoreMoref, recoveredVmId, isMigration, slaProfileId, slaProfileDisplayName, ids, lastUpdatedBefore, lastUpdatedAfter, sort, dataConnectionState, overallHealth, dataEngine, includeTemplates, minRpo, maxRpo, recoveryState, usesRtVm, rtVmId, site, limit, offset);
   }

   @Override
   public VmReplicationQuery withSourceOrg(String sourceOrg) {
      // Overrides the superclass method so that chained calls keep the VmReplicationQuery type;
      // Optional.of rejects a null org.
      return copy(Optional.of(sourceOrg), sourceSite, ids, includeTemplates, sort, site, limit, offset);
   }

   public VmReplicationQuery withSourceSite(String sourceSite) {
      return copy(sourceOrg, Optional.of(sourceSite), ids, includeTemplates, sort, site, limit, offset);
   }

   public VmReplicationQuery withIds(List<String> ids) {
      return copy(sourceOrg, sourceSite, Optional.of(ids), includeTemplates, sort, site, limit, offset);
   }

   public VmReplicationQuery withTemplates(boolean includeTemplates) {
      return copy(sourceOrg, sourceSite, ids, Optional.of(includeTemplates), sort, site, limit, offset);
   }

   @Override
   public VmReplicationQuery withSite(String site) {
      return copy(sourceOrg, sourceSite, ids, includeTemplates, sort, Optional.of(site), limit, offset);
   }

   @Override
   public VmReplicationQuery withSort(List<SortingInfo> sort) {
      // Uses ofNullable, so withSort(null) clears the sort instead of throwing, unlike the other
      // with methods.
      return copy(sourceOrg, sourceSite, ids, includeTemplates, Optional.ofNullable(sort), site, limit, offset);
   }

   public VmReplicationQuery withLimit(int limit) {
      // The int is boxed into Optional.of, so once set, a limit cannot be cleared through this
      // method.
      return copy(sourceOrg, sourceSite, ids, includeTemplates, sort, site, Optional.of(limit), offset);
   }

   public VmReplicationQuery withOffset(int offset) {
      return copy(sourceOrg, sourceSite, ids, includeTemplates, sort, site, limit, Optional.of(offset));
   }

   @Override
   public String toString() {
      // Lists each own and inherited criterion in constructor order, each Optional printed by its
      // own toString as Optional.empty or Optional[value].
      return "VmReplicationQuery{" +
            "owner=" + owner +
            ", sourceVdcId=" + sourceVdcId +
            ", sourceVdcName=" + sourceVdcName +
            ", sourceSite=" + sourceSite +
            ", sourceSiteType=" + sourceSiteType +
            ", sourceOrg=" + sourceOrg +
            ", sourceVimServerUuid=" + sourceVimServerUuid +
            ", vmId=" + vmId +
            ", vmName=" + vmName +
            ", storageProfile=" + storageProfile +
            ", destinationOrg=" + destinationOrg +
            ", destinationVdcId=" + destinationVdcId +
            ", destinationVdcName=" + destinationVdcName +
            ", destinationSiteType=" + destinationSiteType +
            ", vimServerInstanceUuid=" + vimServerInstanceUuid +
            ", datastoreMoref=" + datastoreMoref +
            ", recoveredVmId=" + recoveredVmId +
            ", isMigration=" + isMigration +
            ", slaProfileId=" + slaProfileId +
            ", slaProfileDisplayName=" + slaProfileDisplayName +
            ", ids=" + ids +
            ", lastUpdatedBefore=" + lastUpdatedBefore +
            ", lastUpdatedAfter=" + lastUpdatedAfter +
            ", sort=" + sort +
            ", dataConnectionState=" + dataConnectionState +
            ", overallHealth=" + overallHealth +
            ", dataEngine=" + dataEngine +
            ", includeTemplates=" + includeTemplates +
            ", minRpo=" + minRpo +
            ", maxRpo=" + maxRpo +
            ", recoveryState=" + recoveryState +
            ", usesRtVm=" + usesRtVm +
            ", rtVmId=" + rtVmId +
            ", site=" + site +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
   }
}
