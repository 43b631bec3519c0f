/*
 * Embedded part of the replication row. It holds VM identity, RPO, connection and quiescing
 * options, the two replicator links, ordered retention rules, target disk type, initial sync time,
 * and the migration and reversed flags. Excluded disk keys are kept as one comma-separated string,
 * converted by setExcludedDiskKeys and getExcludedDiskKeys. Replicators and retention rules are
 * fetched eagerly, and the rules are owned here through full cascade with orphan removal.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.manager.api.replication.TargetDiskType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

@Embeddable
public class ReplicationSettingsEntity {
   private String vcId;
   private String vmId;
   private String description;
   private String externalKey;
   // comma-separated disk keys
   @Column(length = 17 * 30)
   private String excludedDiskKeys;
   private int rpo;
   private LwdConnectionType dataConnectionType;
   private boolean quiesced;

   private TargetDiskType targetDiskType;

   /**
    * Eager many-to-one links; ReplicatorEntity maps the inverse sides through
    * settings.sourceReplicator and settings.destinationReplicator.
    */
   @ManyToOne(fetch = FetchType.EAGER)
   @JoinColumn(foreignKey = @ForeignKey(name = "fk_sourcereplicator"))
   private ReplicatorEntity sourceReplicator;

   @ManyToOne(fetch = FetchType.EAGER)
   @JoinColumn(foreignKey = @ForeignKey(name = "fk_destinationreplicator"))
   private ReplicatorEntity destinationReplicator;

   @OneToMany(
         fetch = FetchType.EAGER,
         cascade = CascadeType.ALL,
         orphanRemoval = true)
   @JoinColumn(name = "replicationId", foreignKey = @ForeignKey(name = "fk_retentionrules"))
   @OrderBy()
   private List<RetentionRuleEntity> retentionRules = new ArrayList<>();

   private boolean autopinInstances;

   private Date initialSyncTime;

   private boolean isMigration;
   private boolean isReversed;

   public ReplicationSettingsEntity() {}

   /**
    * Retention rules are added to the existing list, and excluded disk keys go through
    * setExcludedDiskKeys, so that list must not be null.
    */
   public ReplicationSettingsEntity(
      String vcId,
      String vmId,
      String description,
      String externalKey,
      List<Integer> excludedDiskKeys,
      int rpo,
      LwdConnectionType dataConnectionType,
      boolean quiesced,
      ReplicatorEntity sourceReplicator,
      ReplicatorEntity destinationReplicator,
      List<RetentionRuleEntity> retentionRules,
      boolean autopinInstances,
      TargetDiskType targetDiskType,
      Date initialSyncTime,
      boolean isMigration,
      boolean isReversed)
   {
      this.vcId = vcId;
      this.vmId = vmId;
      this.description = description;
      this.externalKey = externalKey;
      this.rpo = rpo;
      this.dataConnectionType = dataConnectionType;
      this.quiesced = quiesced;
      this.sourceReplicator = sourceReplicator;
      this.destinationReplicator = destinationReplicator;
      this.retentionRules.addAll(retentionRules);
      this.autopinInstances = autopinInstances;
      setExcludedDiskKeys(excludedDiskKeys);
      this.targetDiskType = targetDiskType;

      this.initialSyncTime = initialSyncTime;
      this.isMigration = isMigration;
      this.isReversed = isReversed;
   }

   public String getVcId() { return vcId; }
   public String getVmId() {
      return vmId;
   }

   public String getDescription() {
      return description;
   }
   public void setDescription(String description) {
      this.description = description;
   }

   public String getExternalKey() {
      return externalKey;
   }

   /**
    * Returns an empty array when the stored string is null or blank; otherwise it splits on commas
    * and parses each piece. Example: "2000,2001" yields {2000, 2001}, while a non-numeric piece
    * makes Integer.parseInt throw NumberFormatException.
    */
   public int[] getExcludedDiskKeys() {
      return excludedDiskKeys != null && !"".equals(excludedDiskKeys.trim())
         ? Arrays.stream(excludedDiskKeys.split(","))
              .mapToInt(x -> Integer.parseInt(x))
              .toArray()
         : new int[0];
   }

   public int getRpo() {
      return rpo;
   }
   public void setRpo(int rpo) {
      this.rpo = rpo;
   }

   public LwdConnectionType getDataConnectionType() {
      return dataConnectionType;
   }
   public void setDataConnectionType(LwdConnectionType dataConnectionType) {
      this.dataConnectionType = dataConnectionType;
   }

   public boolean isQuiesced() {
      return quiesced;
   }
   public void setQuiesced(boolean quiesced) {
      this.quiesced = quiesced;
   }

   public ReplicatorEntity getSourceReplicator() {
      return sourceReplicator;
   }
   public void setSourceReplicator(ReplicatorEntity sourceReplicator) {
      this.sourceReplicator = sourceReplicator;
   }

   public ReplicatorEntity getDestinationReplicator() {
      return destinationReplicator;
   }
   public void setDestinationReplicator(ReplicatorEntity destinationReplicator) {
      this.destinationReplicator = destinationReplicator;
   }

   public TargetDiskType getTargetDiskType() {
      return targetDiskType;
   }

   /**
    * Returns the live list: changes to it are persisted, and removed rules are deleted as orphans.
    */
   public List<RetentionRuleEntity> getRetentionRules() {
      return retentionRules;
   }

   public boolean isAutopinInstances() {
      return autopinInstances;
   }

   /**
    * Joins the keys with commas in list order, so [2000, 2001] becomes "2000,2001". An empty list
    * becomes an empty string, which getExcludedDiskKeys reads back as no keys.
    */
   public void setExcludedDiskKeys(List<Integer> excludedDiskKeys) {
      this.excludedDiskKeys = String.join(
         ",",
         excludedDiskKeys.stream()
            .map(x -> String.valueOf(x))
            .collect(Collectors.toList()));
   }

   public Date getInitialSyncTime() {
      return initialSyncTime;
   }

   public void setInitialSyncTime(Date initialSyncTime) {
      this.initialSyncTime = initialSyncTime;
   }

   public boolean isMigration() { return isMigration; }

   public void setMigration(boolean migration) {
      isMigration = migration;
   }

   public boolean isReversed() {
      return isReversed;
   }

   public void setReversed(boolean reversed) {
      isReversed = reversed;
   }
}
