/*
 * Stores one org VDC network reference that belongs to a vApp's network settings, as a row in
 * table vapporgvdcnetwork. The constructors copy a network id and name from the API value
 * OrgVdcNetwork or from plain strings, and toOrgVdcNetwork builds a fresh API value from the
 * stored fields. Every row must point to a VAppNetworkSettingsEntity.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings.OrgVdcNetwork;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "vapporgvdcnetwork")
public class VappOrgVdcNetworkEntity {
   /**
    * The JPA provider assigns the id from sequence vapporgvdcnetwork_id_seq when the row is
    * persisted; an unsaved object reads 0, and there is no setter.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vapporgvdcnetwork_seq_gen")
   @SequenceGenerator(
         name = "vapporgvdcnetwork_seq_gen",
         sequenceName = "vapporgvdcnetwork_id_seq")
   private int id;

   private String networkId;

   private String networkName;

   /**
    * Several networks can share one settings row; the lazy fetch loads the owner only on access,
    * and the not-null join column rejects a save without it.
    */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(
         nullable = false,
         foreignKey = @ForeignKey(name = "fk_vapp_networksettings"))
   private VAppNetworkSettingsEntity networkSettings;

   public VappOrgVdcNetworkEntity() {
   }

   public VappOrgVdcNetworkEntity(OrgVdcNetwork orgVdcNetwork, VAppNetworkSettingsEntity networkSettings) {
      // Delegates so both creation paths set the fields the same way; orgVdcNetwork must not be
      // null.
      this(orgVdcNetwork.id, orgVdcNetwork.name, networkSettings);
   }

   public VappOrgVdcNetworkEntity(String networkId, String networkName, VAppNetworkSettingsEntity networkSettings) {
      this.networkId = networkId;
      this.networkName = networkName;
      this.networkSettings = networkSettings;
   }

   public int getId() {
      return id;
   }

   public String getNetworkId() {
      return networkId;
   }

   public void setNetworkId(String networkId) {
      this.networkId = networkId;
   }

   public String getNetworkName() {
      return networkName;
   }

   public void setNetworkName(String networkName) {
      this.networkName = networkName;
   }

   public OrgVdcNetwork toOrgVdcNetwork() {
      return new OrgVdcNetwork(networkId, networkName);
   }

   @Override
   public String toString() {
      return "VappOrgVdcNetworkEntity{" +
            "id='" + id + '\'' +
            ", networkId='" + networkId + '\'' +
            ", networkName='" + networkName + '\'' +
            ", networkSettingsId='" + networkSettings.getId() + '\'' +
            '}';
   }
}
