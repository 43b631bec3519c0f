/*
 * JPA entity holding the source-side record of one replication, keyed by replication id: the
 * vCenter and VM ids, the owning manager, two state flags, the replicated disk UUIDs and the
 * source host thumbprint. The disk UUID array is stored as one comma-joined column and split back
 * into an array on read. getReplicatedVm combines these fields with the manager's instance id into
 * a VcVm snapshot.
 */
package com.vmware.h4.replicator.model;

import java.util.Arrays;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Fields are mapped directly by default; only the id is mapped through its getter, which declares
 * property access.
 */
@Access(AccessType.FIELD)
@Entity
@Table(name = "replication_src",
       uniqueConstraints = {
          @UniqueConstraint(name = "uk_replicator_replication_id",
                            columnNames = "replicationId")
       })
public class SourceReplicationEntity {
   // Identifier, mapped through getReplicationId and also covered by the unique constraint
   // declared on the table.
   private String replicationId;

   private String vcId;
   private String vmId;
   private boolean offlineSyncOngoing;
   private boolean filterConfigured;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(foreignKey = @ForeignKey(name = "fk_manager"))
   private ManagerEntity manager;

   // Comma-joined disk UUIDs. The whole joined string must fit within the declared column length.
   @Column(length = 2220)
   private String replicatedDiskUuids;

   private String sourceHostThumbprint;

   // Constructor JPA
   public SourceReplicationEntity() {
   }

   // New replications always start with both state flags false.
   public SourceReplicationEntity(final String replicationId,
                                  final String vcId,
                                  final String vmId,
                                  final ManagerEntity manager,
                                  final String[] replicatedDiskUuuids,
                                  final String sourceHostThumbprint) {
      this.replicationId = replicationId;
      this.vcId = vcId;
      this.vmId = vmId;
      this.manager = manager;
      this.offlineSyncOngoing = false;
      this.filterConfigured = false;
      // Goes through the setter so the array is joined into the stored string. The array must be
      // non-null, because Arrays.asList on a null array throws NullPointerException.
      this.setReplicatedDiskUuids(replicatedDiskUuuids);

      this.sourceHostThumbprint = sourceHostThumbprint;
   }

   @Id
   @Access(AccessType.PROPERTY)
   public String getReplicationId() {
      return replicationId;
   }

   public void setReplicationId(String replicationId) {
      this.replicationId = replicationId;
   }

   public ManagerEntity getManager() {
      return manager;
   }

   public String getVcId() {
      return vcId;
   }

   public String getVmId() {
      return vmId;
   }

   // Dereferences the lazily loaded manager, so manager must be non-null and loadable when this is
   // called.
   public VcVm getReplicatedVm() {
      return new VcVm(vmId,
                      vcId,
                      manager.getInstanceId(),
                      offlineSyncOngoing,
                      filterConfigured);
   }

   public boolean isOfflineSyncOngoing() {
      return offlineSyncOngoing;
   }

   public void setOfflineSyncOngoing(final boolean offlineSyncOngoing) {
      this.offlineSyncOngoing = offlineSyncOngoing;
   }

   public boolean isFilterConfigured() {
      return filterConfigured;
   }

   public void setFilterConfigured(final boolean filterConfigured) {
      this.filterConfigured = filterConfigured;
   }

   // Splits the stored string, for example "a,b" gives ["a","b"]. Null or whitespace-only storage
   // gives an empty array, and split drops trailing empty parts.
   public String[] getReplicatedDiskUuids() {
      if (replicatedDiskUuids == null || replicatedDiskUuids.trim().isEmpty()) {
         return new String[0];
      }
      return replicatedDiskUuids.split(",");
   }

   public void setReplicatedDiskUuids(final String[] replicatedDiskUuids) {
      // Joins with commas, for example ["a","b"] gives "a,b". An empty array stores "", which the
      // getter reads back as an empty array.
      this.replicatedDiskUuids = String.join(",", Arrays.asList(replicatedDiskUuids));
   }

   public String getSourceHostThumbprint() {
      return sourceHostThumbprint;
   }

   public void setSourceHostThumbprint(final String sourceHostThumbprint) {
      this.sourceHostThumbprint = sourceHostThumbprint;
   }
}
