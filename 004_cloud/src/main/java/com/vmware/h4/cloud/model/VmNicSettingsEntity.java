/*
 * Persists the requested settings for one NIC as a child row of a VmNetworkSettingsEntity, whose
 * nics list owns it. VmNetworkSettingsEntity uses the API constructor to add new NICs, update to
 * change a NIC it matched by index, and toVmNicSettings to rebuild the API list. The IP allocation
 * mode is kept as its enum name: it is written with name() in the constructor and in update, and
 * read back with valueOf. Other fields are copied across unchanged.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vm.VmNicSettings;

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

@SuppressWarnings("JpaDataSourceORMInspection")
@Entity
@Table(name = "vmnicsettings")
public class VmNicSettingsEntity {

   /**
    * Generated from vmnicsettings_id_seq. Because the parent's list is ordered by this id, NICs
    * come back in the order they were first persisted.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vmnicsettings_seq_gen")
   @SequenceGenerator(name = "vmnicsettings_seq_gen", sequenceName = "vmnicsettings_id_seq")
   private int id;

   /**
    * The key VmNetworkSettingsEntity.updateNetworkSettings matches on; update does not change it.
    */
   private int nicIndex;
   /**
    * A nullable Boolean, unlike the primitive resetMacAddress below, which defaults to false.
    */
   private Boolean isConnected;
   private boolean resetMacAddress;
   private String network;
   private String ipAddress;
   /**
    * Holds a VmNicSettings.IpAddressAllocationMode constant name or null. Any other string makes
    * toVmNicSettings throw IllegalArgumentException.
    */
   private String ipAddressAllocationMode;
   private String externalIpAddress;
   private String networkAdapterType;
   private Boolean needsCustomization;
   private String macAddress;

   /**
    * The owning side of the parent's mappedBy relation. It is required, and it supplies the
    * foreign key named fk_vm_networksettings.
    */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(foreignKey = @ForeignKey(name = "fk_vm_networksettings"), nullable = false)
   private VmNetworkSettingsEntity networkSettings;

   public VmNicSettingsEntity() {
   }

   /**
    * Converts the enum to its name, keeping null as null so that a missing mode does not cause a
    * NullPointerException on name().
    */
   public VmNicSettingsEntity(VmNicSettings nic, VmNetworkSettingsEntity networkSettings) {
      this(
              nic.nicIndex,
              nic.isConnected,
              nic.resetMacAddress,
              nic.network,
              nic.ipAddress,
              nic.ipAddressAllocationMode != null ? nic.ipAddressAllocationMode.name() : null,
              nic.externalIpAddress,
              nic.networkAdapterType,
              nic.needsCustomization,
              nic.macAddress,
              networkSettings
      );
   }

   /**
    * Stores the values as given. The networkSettings passed here determines which parent row the
    * child is written under.
    */
   public VmNicSettingsEntity(
           int nicIndex,
           Boolean isConnected,
           boolean resetMacAddress,
           String network,
           String ipAddress,
           String ipAddressAllocationMode,
           String externalIpAddress,
           String networkAdapterType,
           Boolean needsCustomization,
           String macAddress,
           VmNetworkSettingsEntity networkSettings) {
      this.nicIndex = nicIndex;
      this.isConnected = isConnected;
      this.resetMacAddress = resetMacAddress;
      this.network = network;
      this.ipAddress = ipAddress;
      this.ipAddressAllocationMode = ipAddressAllocationMode;
      this.externalIpAddress = externalIpAddress;
      this.networkAdapterType = networkAdapterType;
      this.needsCustomization = needsCustomization;
      this.macAddress = macAddress;
      this.networkSettings = networkSettings;
   }

   /**
    * Overwrites every field except nicIndex and networkSettings. Null values from nic replace
    * stored values, although the primitive resetMacAddress can never be null.
    */
   public void update(VmNicSettings nic) {
      isConnected = nic.isConnected;
      resetMacAddress = nic.resetMacAddress;
      network = nic.network;
      ipAddress = nic.ipAddress;
      // Uses the same null-safe name() conversion as the constructor, so the stored form stays
      // consistent across create and update.
      ipAddressAllocationMode = nic.ipAddressAllocationMode != null ? nic.ipAddressAllocationMode.name() : null;
      externalIpAddress = nic.externalIpAddress;
      networkAdapterType = nic.networkAdapterType;
      needsCustomization = nic.needsCustomization;
      macAddress = nic.macAddress;
   }

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public int getNicIndex() {
      return nicIndex;
   }

   public void setNicIndex(int nicIndex) {
      this.nicIndex = nicIndex;
   }

   /**
    * Returns the boxed value, which can be null. Callers that unbox it must handle that case.
    */
   public Boolean getConnected() {
      return isConnected;
   }

   public void setConnected(Boolean connected) {
      isConnected = connected;
   }

   public boolean isResetMacAddress() {
      return resetMacAddress;
   }

   public void setResetMacAddress(boolean resetMacAddress) {
      this.resetMacAddress = resetMacAddress;
   }

   public String getNetwork() {
      return network;
   }

   public void setNetwork(String network) {
      this.network = network;
   }

   public String getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
   }

   public String getIpAddressAllocationMode() {
      return ipAddressAllocationMode;
   }

   public void setIpAddressAllocationMode(String ipAddressAllocationMode) {
      this.ipAddressAllocationMode = ipAddressAllocationMode;
   }

   public String getExternalIpAddress() {
      return externalIpAddress;
   }

   public void setExternalIpAddress(String externalIpAddress) {
      this.externalIpAddress = externalIpAddress;
   }

   public String getNetworkAdapterType() {
      return networkAdapterType;
   }

   public void setNetworkAdapterType(String networkAdapterType) {
      this.networkAdapterType = networkAdapterType;
   }

   public Boolean getNeedsCustomization() {
      return needsCustomization;
   }

   public void setNeedsCustomization(Boolean needsCustomization) {
      this.needsCustomization = needsCustomization;
   }

   public String getMacAddress() {
      return macAddress;
   }

   public void setMacAddress(String macAddress) {
      this.macAddress = macAddress;
   }

   public VmNetworkSettingsEntity getNetworkSettings() {
      return networkSettings;
   }

   public void setNetworkSettings(VmNetworkSettingsEntity networkSettings) {
      this.networkSettings = networkSettings;
   }

   /**
    * Reverses the name() conversion used on write. An allocation mode that was stored as null
    * comes back as null.
    */
   public VmNicSettings toVmNicSettings() {
      VmNicSettings.IpAddressAllocationMode mode = null;
      if (ipAddressAllocationMode != null) {
         // valueOf needs an exact, case-sensitive constant name. A stored value whose constant was
         // later renamed or removed throws here.
         mode = VmNicSettings.IpAddressAllocationMode.valueOf(ipAddressAllocationMode);
      }
      // Passes the fixed string "EXPLICIT" as the last argument, as
      // VmNetworkSettingsEntity.toNetworkSettings also does.
      return new VmNicSettings(
              nicIndex,
              isConnected,
              resetMacAddress,
              network,
              ipAddress,
              mode,
              externalIpAddress,
              networkAdapterType,
              needsCustomization,
              macAddress,
              "EXPLICIT"
              );
   }

   @Override
   public String toString() {
      // Calls networkSettings.getId(), so the parent must be set before this is called.
      return "VmNicSettingsEntity{" +
              "id=" + id +
              ", nicIndex=" + nicIndex +
              ", isConnected=" + isConnected +
              ", resetMacAddress=" + resetMacAddress +
              ", network='" + network + '\'' +
              ", ipAddress='" + ipAddress + '\'' +
              ", ipAddressAllocationMode='" + ipAddressAllocationMode + '\'' +
              ", externalIpAddress='" + externalIpAddress + '\'' +
              ", networkAdapterType='" + networkAdapterType + '\'' +
              ", needsCustomization=" + needsCustomization +
              ", macAddress=" + macAddress +
              ", networkSettingsId='" + networkSettings.getId() + '\'' +
              '}';
   }
}
