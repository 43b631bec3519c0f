/*
 * Records a replication after it has been deleted, as a JPA entity in the table
 * deletedreplication. Fields shared by all deleted replications live in the base class. This class
 * adds the cloud-side identifiers for the vApp, org, VDC, storage and destination. The static
 * factory fromVmReplication copies a live VmReplicationEntity and the source and destination info
 * of its vApp replication into a new row, stamping the deletion time with the current clock.
 * Several accessors here read and write inherited fields under different names, so a getter's name
 * does not always match the column it maps to.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.common.replication.BaseDeletedReplicationEntity;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Every non-transient field below is persisted with the JPA default column mapping. Only vappName
 * overrides its length.
 */
@Entity
@Table(name = "deletedreplication")
public class DeletedReplicationEntity extends BaseDeletedReplicationEntity {

   /**
    * Kept alongside the replication id so that the repository's interval queries can return it in
    * their projections.
    */
   private String managerReplicationId;
   private String vappReplicationId;

   private String sourceOrg;
   private UUID sourceVdcId;
   private String sourceVdcName;
   private String vAppId;
   /**
    * Allows vApp names of up to 256 characters in the column.
    */
   @Column(length = 256)
   private String vappName;
   private String storageProfile;
   private String vimServer;

   private String datastore;


   /**
    * Copied from the live replication's getRtVmId in fromVmReplication.
    */
   private String rtVmId;

   // Replication destination
   private String destinationOrg;
   private UUID destinationVdcId;
   private String destinationVdcName;

   /**
    * These two flags are not derived from the source replication; the caller of fromVmReplication
    * supplies them. The repository queries use isToVcenter to let a match on the source org stand
    * in for a match on the destination org.
    */
   private boolean isFromVcenter;
   private boolean isToVcenter;


   /**
    * No-argument constructor that JPA needs to instantiate rows read from the table.
    */
   public DeletedReplicationEntity() {
   }

   /**
    * The values common to every deleted replication, such as id, owner, dates, VM, sites,
    * datastore moref and recovery state, are handed to the base constructor. The cloud-specific
    * remainder is stored in the fields declared here.
    */
   public DeletedReplicationEntity(
         String id, String owner, Date startedAt, Date deletedAt, String managerReplicationId,
         String vmId, String vmName, String sourceVimServerUuid, String vappReplicationId, String sourceSite,
         String sourceOrg, UUID sourceVdcId, String sourceVdcName, String vAppId, String vappName, String storageProfile,
         String vimServer, String vimServerUuid, String datastore, String datastoreMoref, String rtVmId, String destinationSite,
         String destinationOrg, UUID destinationVdcId, String destinationVdcName,
         String recoveryState, boolean isReversed, boolean isMigration, boolean isFromVcenter, boolean isToVcenter) {
      // The base constructor receives isMigration before isReversed, the opposite of this
      // constructor's own parameter order. Keep the positions as they are when editing either
      // signature.
      super(id, owner, startedAt, deletedAt, vmId, vmName, sourceVimServerUuid, sourceSite,
              vimServerUuid, datastoreMoref, destinationSite, recoveryState, isMigration, isReversed);

      this.managerReplicationId = managerReplicationId;
      this.vappReplicationId = vappReplicationId;
      this.sourceOrg = sourceOrg;
      this.sourceVdcId = sourceVdcId;
      this.sourceVdcName = sourceVdcName;
      this.storageProfile = storageProfile;
      this.vAppId = vAppId;
      this.vappName = vappName;
      this.vimServer = vimServer;

      this.datastore = datastore;

      this.rtVmId = rtVmId;

      this.destinationOrg = destinationOrg;
      this.destinationVdcId = destinationVdcId;
      this.destinationVdcName = destinationVdcName;
      this.isFromVcenter = isFromVcenter;
      this.isToVcenter = isToVcenter;
   }

   public String getManagerReplicationId() {
      return managerReplicationId;
   }

   public void setManagerReplicationId(String managerReplicationId) {
      this.managerReplicationId = managerReplicationId;
   }

   /**
    * Reads the inherited sourceVcId field. The property name and the field name differ, so search
    * for sourceVcId when tracing where this value is stored.
    */
   public String getSourceVimServerUuid() {
      return sourceVcId;
   }

   public void setSourceVimServerUuid(String sourceVimServerUuid) {
      this.sourceVcId = sourceVimServerUuid;
   }

   public String getVappReplicationId() {
      return vappReplicationId;
   }

   public void setVappReplicationId(String vappReplicationId) {
      this.vappReplicationId = vappReplicationId;
   }

   public String getSourceOrg() {
      return sourceOrg;
   }

   public void setSourceOrg(String sourceOrg) {
      this.sourceOrg = sourceOrg;
   }

   public UUID getSourceVdcId() {
      return sourceVdcId;
   }

   public void setSourceVdcId(UUID sourceVdcId) {
      this.sourceVdcId = sourceVdcId;
   }

   public String getSourceVdcName() {
      return sourceVdcName;
   }

   public void setSourceVdcName(String sourceVdcName) {
      this.sourceVdcName = sourceVdcName;
   }

   public String getvAppId() {
      return vAppId;
   }

   public void setvAppId(String vAppId) {
      this.vAppId = vAppId;
   }

   public String getVappName() {
      return vappName;
   }

   public void setVappName(String vappName) {
      this.vappName = vappName;
   }

   public String getStorageProfile() {
      return storageProfile;
   }

   public void setStorageProfile(String storageProfile) {
      this.storageProfile = storageProfile;
   }

   public String getVimServer() {
      return vimServer;
   }

   public void setVimServer(String vimServer) {
      this.vimServer = vimServer;
   }

   /**
    * Returns the inherited destinationVcId, not a source value. fromVmReplication passes the live
    * replication's getVimServerUuid into this slot.
    */
   public String getVimServerUuid() {
      return destinationVcId;
   }

   public void setVimServerUuid(String vimServerUuid) {
      this.destinationVcId = vimServerUuid;
   }

   public String getDatastore() {
      return datastore;
   }

   public void setDatastore(String datastore) {
      this.datastore = datastore;
   }

   /**
    * datastoreMoref, destinationSite and recoveryState are inherited fields. These accessors only
    * expose them under this class's API.
    */
   public String getDatastoreMoref() {
      return datastoreMoref;
   }

   public void setDatastoreMoref(String datastoreMoref) {
      this.datastoreMoref = datastoreMoref;
   }

   public String getDestinationSite() {
      return destinationSite;
   }

   public void setDestinationSite(String destinationSite) {
      this.destinationSite = destinationSite;
   }

   public String getDestinationOrg() {
      return destinationOrg;
   }

   public void setDestinationOrg(String destinationOrg) {
      this.destinationOrg = destinationOrg;
   }

   public UUID getDestinationVdcId() {
      return destinationVdcId;
   }

   public void setDestinationVdcId(UUID destinationVdcId) {
      this.destinationVdcId = destinationVdcId;
   }

   public String getDestinationVdcName() {
      return destinationVdcName;
   }

   public void setDestinationVdcName(String destinationVdcName) {
      this.destinationVdcName = destinationVdcName;
   }

   public String getRecoveryState() {
      return recoveryState;
   }

   public void setRecoveryState(String recoveryState) {
      this.recoveryState = recoveryState;
   }

   public boolean isFromVcenter() {
      return isFromVcenter;
   }

   /**
    * Uses the setter name setFromVcenter rather than setIsFromVcenter for the boolean field
    * isFromVcenter.
    */
   public void setFromVcenter(boolean fromVcenter) {
      isFromVcenter = fromVcenter;
   }

   public boolean isToVcenter() {
      return isToVcenter;
   }

   public void setToVcenter(boolean toVcenter) {
      isToVcenter = toVcenter;
   }

   public String getRtVmId() {
      return rtVmId;
   }

   public void setRtVmId(String rtVmId) {
      this.rtVmId = rtVmId;
   }

   @Override
   public String toString() {
      // Lists this class's own fields first and then the inherited ones, so every persisted value
      // appears in log output.
      return "DeletedReplicationEntity{" +
            "managerReplicationId='" + managerReplicationId + '\'' +
            ", vappReplicationId='" + vappReplicationId + '\'' +
            ", sourceOrg='" + sourceOrg + '\'' +
            ", sourceVdcId=" + sourceVdcId +
            ", sourceVdcName='" + sourceVdcName + '\'' +
            ", vAppId='" + vAppId + '\'' +
            ", vappName='" + vappName + '\'' +
            ", storageProfile='" + storageProfile + '\'' +
            ", vimServer='" + vimServer + '\'' +
            ", datastore='" + datastore + '\'' +
            ", rtVmId='" + rtVmId + '\'' +
            ", destinationOrg='" + destinationOrg + '\'' +
            ", destinationVdcId=" + destinationVdcId +
            ", destinationVdcName='" + destinationVdcName + '\'' +
            ", isFromVcenter=" + isFromVcenter +
            ", isToVcenter=" + isToVcenter +
            ", id='" + id + '\'' +
            ", owner='" + owner + '\'' +
            ", startedAt=" + startedAt +
            ", deletedAt=" + deletedAt +
            ", vmId='" + vmId + '\'' +
            ", vmName='" + vmName + '\'' +
            ", sourceVcId='" + sourceVcId + '\'' +
            ", sourceSite='" + sourceSite + '\'' +
            ", destinationVcId='" + destinationVcId + '\'' +
            ", datastoreMoref='" + datastoreMoref + '\'' +
            ", destinationSite='" + destinationSite + '\'' +
            ", recoveryState='" + recoveryState + '\'' +
            ", isMigration=" + isMigration +
            ", isReversed=" + isReversed +
            '}';
   }

   /**
    * Builds a deletion record from a live replication. vmReplication.getVAppReplication() and its
    * source info, destination info, both sites and the vApp descriptor must all be non-null, or
    * the chained calls throw NullPointerException. startedAt is taken from getCreatedAt, and
    * deletedAt is the time of this call.
    */
   public static DeletedReplicationEntity fromVmReplication(VmReplicationEntity vmReplication,
                                                            boolean isFromVcenter, boolean isToVcenter) {
      // Fetched once so that the long constructor call below can read many source and destination
      // fields from them.
      SourceVAppInfoEntity sourceVapp = vmReplication.getVAppReplication().getSourceVAppInfoEntity();
      DestinationVAppInfoEntity destinationVapp = vmReplication.getVAppReplication().getDestinationVAppInfoEntity();

      // A null recovery state is stored as the empty string "", so a replication with no recovery
      // state yields recoveryState "". The migration flag comes from the vApp replication, not
      // from the VM replication.
      return new DeletedReplicationEntity(vmReplication.getId(), vmReplication.getOwner(), vmReplication.getCreatedAt(), new Date(),
            vmReplication.getManagerReplicationId(), vmReplication.getVmId(), vmReplication.getVmName(), vmReplication.getSourceVimServerUuid(),
            vmReplication.getVAppReplication().getId(), sourceVapp.getSourceSite().getSite(), sourceVapp.getSourceOrg(),
            sourceVapp.getVdcId(), sourceVapp.getVdcName(), sourceVapp.getVAppId(),
            vmReplication.getVAppReplication().getvAppDescriptorEntity().getName(),
            vmReplication.getStorageProfile(), vmReplication.getVimServer(), vmReplication.getVimServerUuid(),
            vmReplication.getDatastore(),
            vmReplication.getDatastoreMoref(), vmReplication.getRtVmId(), destinationVapp.getDestinationSite().getSite(), destinationVapp.getDestinationOrg(),
            destinationVapp.getVdcId(), destinationVapp.getDestinationVdcName(),
            vmReplication.getRecoveryState() != null ? vmReplication.getRecoveryState() : "",
            vmReplication.isReversed(),
            vmReplication.getVAppReplication().getMigration(),
            isFromVcenter, isToVcenter);
   }
}
