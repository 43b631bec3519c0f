/*
 * Persists one NIC descriptor of a replicated VM directly under a VmReplicationEntity, with at
 * most one row per NIC index and replication. The constructor copies an API VmNicDescriptor and
 * takes its networkConnectionIndex as the index. update overwrites the descriptive fields while
 * keeping the index and owner. toVmNicDescriptor rebuilds the API object from the stored columns.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vm.VmNicDescriptor;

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

/**
 * replication_id is the default join column name for the replication field. Inserting a second
 * descriptor with the same nicIndex for the same replication violates this constraint when the
 * insert is flushed.
 */
@SuppressWarnings("JpaDataSourceORMInspection")
@Entity
@Table(
        name = "vmnicdescriptor",
        uniqueConstraints = @UniqueConstraint(
                name = "uk_vmnicdescriptor_key",
                columnNames = { "nicIndex", "replication_id" }
        )
)
public class VmNicDescriptorEntity {

   // Generated from vmnicdescriptor_id_seq on persist; 0 until then.
   @Id
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vmnicdescriptor_seq_gen")
   @SequenceGenerator(name = "vmnicdescriptor_seq_gen", sequenceName = "vmnicdescriptor_id_seq")
   private int id;

   // Set only by the constructor and setNicIndex, never by update. It therefore acts as the stable
   // key for matching an incoming descriptor to an existing row.
   private int nicIndex;

   private String ipAddress;
   private String externalIpAddress;
   // Primitive, so it is never null and defaults to false. needsCustomization below is a Boolean
   // and can hold null.
   private boolean isConnected;
   private String macAddress;
   private String ipAddressAllocationMode;
   private String networkAdapterType;
   private Boolean needsCustomization;
   private String network;

   // A required lazy link to the owning replication. The constraint name fk_vm_replication matches
   // the one used by VmNetworkSettingsEntity.
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(foreignKey = @ForeignKey(name = "fk_vm_replication"), nullable = false)
   private VmReplicationEntity replication;

   public VmNicDescriptorEntity() {
   }

   // Copies every field from the API object with no null check on nic itself. An unboxing failure
   // can occur only if the source's isConnected is a null Boolean.
   public VmNicDescriptorEntity(VmNicDescriptor nic, VmReplicationEntity replication) {
      nicIndex = nic.networkConnectionIndex;
      ipAddress = nic.ipAddress;
      externalIpAddress = nic.externalIpAddress;
      isConnected = nic.isConnected;
      macAddress = nic.macAddress;
      ipAddressAllocationMode = nic.ipAddressAllocationMode;
      networkAdapterType = nic.networkAdapterType;
      needsCustomization = nic.needsCustomization;
      network = nic.network;
      this.replication = replication;
   }

   // Overwrites all descriptive fields, null values included, so a field missing from nic clears
   // the stored value. nicIndex and replication are left alone, so the caller must have matched
   // this row by index first.
   public void update(VmNicDescriptor nic) {
      ipAddress = nic.ipAddress;
      externalIpAddress = nic.externalIpAddress;
      isConnected = nic.isConnected;
      macAddress = nic.macAddress;
      ipAddressAllocationMode = nic.ipAddressAllocationMode;
      networkAdapterType = nic.networkAdapterType;
      needsCustomization = nic.needsCustomization;
      network = nic.network;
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

   public String getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
   }

   public String getExternalIpAddress() {
      return externalIpAddress;
   }

   public void setExternalIpAddress(String externalIpAddress) {
      this.externalIpAddress = externalIpAddress;
   }

   // The getter and setter are named isConnected and setConnected, which gives a bean property
   // called connected rather than isConnected.
   public boolean isConnected() {
      return isConnected;
   }

   public void setConnected(boolean connected) {
      isConnected = connected;
   }

   public String getMacAddress() {
      return macAddress;
   }

   public void setMacAddress(String macAddress) {
      this.macAddress = macAddress;
   }

   public String getIpAddressAllocationMode() {
      return ipAddressAllocationMode;
   }

   public void setIpAddressAllocationMode(String ipAddressAllocationMode) {
      this.ipAddressAllocationMode = ipAddressAllocationMode;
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

   public String getNetwork() {
      return network;
   }

   public void setNetwork(String network) {
      this.network = network;
   }

   public VmReplicationEntity getReplication() {
      return replication;
   }

   public void setReplication(VmReplicationEntity replication) {
      this.replication = replication;
   }

   // Arguments are passed by position, and several neighbouring parameters are Strings. Reordering
   // them still compiles but silently swaps values, so this list must follow the VmNicDescriptor
   // constructor exactly.
   public VmNicDescriptor toVmNicDescriptor() {
      return new VmNicDescriptor(
              nicIndex,
              ipAddress,
              externalIpAddress,
              isConnected,
              macAddress,
              ipAddressAllocationMode,
              networkAdapterType,
              needsCustomization,
              network);
   }

   @Override
   public String toString() {
      // Calls replication.getId(), so replication must be non-null here.
      return "VmNicDescriptorEntity{" +
              "id=" + id +
              ", nicIndex=" + nicIndex +
              ", ipAddress='" + ipAddress + '\'' +
              ", externalIpAddress='" + externalIpAddress + '\'' +
              ", isConnected=" + isConnected +
              ", macAddress='" + macAddress + '\'' +
              ", ipAddressAllocationMode='" + ipAddressAllocationMode + '\'' +
              ", networkAdapterType='" + networkAdapterType + '\'' +
              ", needsCustomization=" + needsCustomization +
              ", network='" + network + '\'' +
              ", replicationId='" + replication.getId() + '\'' +
              '}';
   }
}
