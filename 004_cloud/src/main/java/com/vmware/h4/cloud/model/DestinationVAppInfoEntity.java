/*
 * Embeddable holding the destination side of a vApp replication: the destination site, its org and
 * VDC, the ids of the recovered vApp or template, catalog details, and the destination vApp id.
 * toDestinationInfo converts it to the API's DestinationInfo. That conversion carries the site,
 * org, VDC, recovered vApp id, catalog item id and destination vApp id. It leaves out
 * recoveredVAppTemplateId, catalogId and catalogName. DeletedReplicationEntity.fromVmReplication
 * also reads the site, org and VDC from here.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vm.DestinationInfo;
import com.vmware.h4.cloud.peer.AbstractSiteEntity;

import java.util.UUID;

import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Embeddable
public class DestinationVAppInfoEntity {  // Replication destination

   /**
    * Loaded eagerly through the destination_site join column with the foreign key
    * fk_destinationsite. As a result, getDestinationSite().getSite() works without a further
    * fetch.
    */
   @ManyToOne(fetch = FetchType.EAGER)
   @JoinColumn(foreignKey = @ForeignKey(name = "fk_destinationsite"), name = "destination_site")
   private AbstractSiteEntity destination;
   private String destinationOrg;
   private UUID destinationVdcId;
   private String destinationVdcName;
   private String recoveredVAppId;
   private String recoveredVAppTemplateId;
   private String destinationCatalogItemId;
   private String catalogId;
   private String catalogName;
   //Id of the VApp on the destination
   private String rtVAppId;


   public DestinationVAppInfoEntity() {
   }

   /**
    * The constructor never sets catalogId or catalogName. They stay null until their setters are
    * called.
    */
   public DestinationVAppInfoEntity(AbstractSiteEntity destination, String org, UUID vdcId, String vdcName, String recoveredVAppId,
         String recoveredVAppTemplateId, String destinationCatalogItemId, String rtVAppId) {
      this.destination = destination;
      this.destinationOrg = org;
      this.destinationVdcId = vdcId;
      this.destinationVdcName = vdcName;
      this.recoveredVAppId = recoveredVAppId;
      this.recoveredVAppTemplateId = recoveredVAppTemplateId;
      this.destinationCatalogItemId = destinationCatalogItemId;
      this.rtVAppId = rtVAppId;
   }

   /**
    * Exposes the field destination under the name getDestinationSite.
    */
   public AbstractSiteEntity getDestinationSite() {
      return destination;
   }

   public UUID getVdcId() {
      return destinationVdcId;
   }

   public String getDestinationVdcName() {
      return destinationVdcName;
   }

   public String getDestinationOrg() {
      return destinationOrg;
   }

   public String getRecoveredVAppId() {
      return recoveredVAppId;
   }

   public void setRecoveredVAppId(String recoveredVAppId) {
      this.recoveredVAppId = recoveredVAppId;
   }

   public String getRecoveredVAppTemplateId() {
      return recoveredVAppTemplateId;
   }

   public void setRecoveredVAppTemplateId(String recoveredVAppTemplateId) {
      this.recoveredVAppTemplateId = recoveredVAppTemplateId;
   }

   public String getDestinationCatalogItemId() {
      return destinationCatalogItemId;
   }

   public void setDestinationCatalogItemId(String destinationCatalogItemId) {
      this.destinationCatalogItemId = destinationCatalogItemId;
   }

   public String getCatalogId() {
      return catalogId;
   }

   public void setCatalogId(String catalogId) {
      this.catalogId = catalogId;
   }

   public String getCatalogName() {
      return catalogName;
   }

   public void setCatalogName(String catalogName) {
      this.catalogName = catalogName;
   }

   public String getRtVAppId() {
      return rtVAppId;
   }

   public void setRtVAppId(String rtVAppId) {
      this.rtVAppId = rtVAppId;
   }

   /**
    * Dereferences destination, so a null destination site throws NullPointerException.
    */
   public DestinationInfo toDestinationInfo() {
      return new DestinationInfo(this.destination.getSite(), this.destinationOrg, this.destinationVdcId, this.destinationVdcName,
            this.recoveredVAppId, this.destinationCatalogItemId, this.rtVAppId);
   }
}
