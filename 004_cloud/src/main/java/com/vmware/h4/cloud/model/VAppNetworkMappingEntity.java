/*
 * One row per source network name within a vApp network settings record, unique on that pair. Each
 * side's org VDC network is stored as a flat id and name pair. It is built from the API's
 * VAppNetworkMapping and turned back into one by toNetworkMapping. After construction, only the
 * destination side changes, through update.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;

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
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "vappnetworkmapping", uniqueConstraints = @UniqueConstraint(name = "uk_vappnetworkmapping_key",
    columnNames = {"sourceNetworkName", "network_settings_id"}))
public class VAppNetworkMappingEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vappnetworkmapping_seq_gen")
  @SequenceGenerator(name = "vappnetworkmapping_seq_gen", sequenceName = "vappnetworkmapping_id_seq")
  private int id;

  // Name of the source vApp network; part of the unique key with network_settings_id.
  private String sourceNetworkName;

  private String sourceParentNetworkId;

  private String sourceParentNetworkName;

  private String destinationParentNetworkId;

  private String destinationParentNetworkName;

  // Owning side toward VAppNetworkSettingsEntity. The join column is not nullable, so it must be
  // set before flush.
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(foreignKey = @ForeignKey(name = "fk_vapp_networksettings"), nullable = false)
  private VAppNetworkSettingsEntity networkSettings;

  public VAppNetworkMappingEntity() {
  }

  // A null source or destination org VDC network leaves that side's id and name null.
  public VAppNetworkMappingEntity(VAppNetworkSettings.VAppNetworkMapping mapping, VAppNetworkSettingsEntity networkSettings) {
    this.sourceNetworkName = mapping.sourceNetworkName;
    if (mapping.sourceOrgVdcNetwork != null) {
      this.sourceParentNetworkId = mapping.sourceOrgVdcNetwork.id;
      this.sourceParentNetworkName = mapping.sourceOrgVdcNetwork.name;
    }

    if (mapping.destinationOrgVdcNetwork != null) {
      this.destinationParentNetworkId = mapping.destinationOrgVdcNetwork.id;
      this.destinationParentNetworkName = mapping.destinationOrgVdcNetwork.name;
    }

    this.networkSettings = networkSettings;
  }

  // Changes only the destination, clearing both fields when the incoming destination is null. The
  // source name and source network stay as first stored.
  public void update(VAppNetworkSettings.VAppNetworkMapping mapping) {
    if (mapping.destinationOrgVdcNetwork != null) {
      this.destinationParentNetworkId = mapping.destinationOrgVdcNetwork.id;
      this.destinationParentNetworkName = mapping.destinationOrgVdcNetwork.name;
    } else {
      this.destinationParentNetworkId = null;
      this.destinationParentNetworkName = null;
    }
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getSourceNetworkName() {
    return sourceNetworkName;
  }

  public void setSourceNetworkName(String sourceNetworkName) {
    this.sourceNetworkName = sourceNetworkName;
  }

  public String getSourceParentNetworkId() {
    return sourceParentNetworkId;
  }

  public void setSourceParentNetworkId(String sourceParentNetworkId) {
    this.sourceParentNetworkId = sourceParentNetworkId;
  }

  public String getSourceParentNetworkName() {
    return sourceParentNetworkName;
  }

  public void setSourceParentNetworkName(String sourceParentNetworkName) {
    this.sourceParentNetworkName = sourceParentNetworkName;
  }

  public String getDestinationParentNetworkId() {
    return destinationParentNetworkId;
  }

  public void setDestinationParentNetworkId(String destinationParentNetworkId) {
    this.destinationParentNetworkId = destinationParentNetworkId;
  }

  public String getDestinationParentNetworkName() {
    return destinationParentNetworkName;
  }

  public void setDestinationParentNetworkName(String destinationParentNetworkName) {
    this.destinationParentNetworkName = destinationParentNetworkName;
  }

  public VAppNetworkSettingsEntity getNetworkSettings() {
    return networkSettings;
  }

  public void setNetworkSettings(VAppNetworkSettingsEntity networkSettings) {
    this.networkSettings = networkSettings;
  }

  @Override
  public String toString() {
    // Calls networkSettings.getId(), so it throws NullPointerException when networkSettings is
    // unset.
    return "VAppNetworkMappingEntity{id=" + id + ", sourceNetworkName='" + sourceNetworkName
        + "', sourceParentNetworkId='" + sourceParentNetworkId + "', sourceParentNetworkName='"
        + sourceParentNetworkName + "', destinationParentNetworkId='" + destinationParentNetworkId
        + "', destinationParentNetworkName='" + destinationParentNetworkName + "', networkSettingsId="
        + networkSettings.getId() + "}";
  }

  // Whether each network is present is decided by its id alone. A stored name with a null id comes
  // back as a null network, and the name is lost.
  public VAppNetworkSettings.VAppNetworkMapping toNetworkMapping() {
    return new VAppNetworkSettings.VAppNetworkMapping(
        sourceNetworkName,
        sourceParentNetworkId != null ? new VAppNetworkSettings.OrgVdcNetwork(sourceParentNetworkId, sourceParentNetworkName) : null,
        destinationParentNetworkId != null ? new VAppNetworkSettings.OrgVdcNetwork(destinationParentNetworkId, destinationParentNetworkName) : null);
  }
}
