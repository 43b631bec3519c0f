/*
 * Extends the base VM model with the VM's network adapters, disks and a createdOn value, reusing
 * the parent constructor for all shared fields and storing only the three extra ones. Jackson
 * builds it through the annotated creator, which uses the parent's key constants plus literal keys
 * for the new fields. withOrg rebuilds a full copy through that same creator. Equality and hashing
 * chain to the parent, then add the three detail fields.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * Detailed VM info. The implementation relies on implementation for the
 * basic properties defined in {@link VirtualMachine}.
 */
public class VirtualMachineDetails extends VirtualMachine {

   /**
    * Both lists are stored by reference as passed, so a later change to the caller's list is
    * visible through this object; null is accepted.
    */
   public final List<VmNetwork> networks;
   public final List<VmDisk> disks;
   /**
    * A primitive long, so it cannot be null, and equals compares it with ==.
    */
   public final long createdOn;

   /**
    * The JSON key is createdOn while the parameter is named createOn; the key, not the parameter
    * name, decides the binding.
    */
   @JsonCreator
   public VirtualMachineDetails(@JsonProperty(ID_FIELD) String id,
                                @JsonProperty(REPLICATED_FIELD) boolean replicated,
                                @JsonProperty(REPLICATION_DESTINATION_FIELD) String replicationDestination,
                                @JsonProperty(NAME_FIELD) String name,
                                @JsonProperty(VAPP_ID_FIELD) String vappId,
                                @JsonProperty(VAPP_NAME_FIELD) String vappName,
                                @JsonProperty(MEMORY_MB_FIELD) int memoryMB,
                                @JsonProperty(CPUS_FIELD) int cpus,
                                @JsonProperty(ORG_ID_FIELD) String orgId,
                                @JsonProperty(ORG_FIELD) String org,
                                @JsonProperty(VCD_ID_FIELD) String vdcId,
                                @JsonProperty(GUEST_OS_FIELD) String guestOs,
                                @JsonProperty(STATUS_FIELD) String status,
                                @JsonProperty(ENCRYPTED_FIELD) Boolean encrypted,
                                @JsonProperty("networks") List<VmNetwork> networks,
                                @JsonProperty("disks") List<VmDisk> disks,
                                @JsonProperty("createdOn") long createOn,
                                @JsonProperty(SIZING_POLICY_ID_FIELD) String sizingPolicyId,
                                @JsonProperty(PLACEMENT_POLICY_ID_FIELD) String placementPolicyId) {
      // Passes orgId before org, in the parent's parameter order, so the two strings land in the
      // right fields.
      super(id, replicated, replicationDestination, name, vappId, vappName,
            memoryMB, cpus, orgId, org, vdcId, guestOs, status, encrypted,
            sizingPolicyId, placementPolicyId);
      this.networks = networks;
      this.disks = disks;
      this.createdOn = createOn;
   }

   /**
    * For callers with no organization data: both orgId and org go to the parent as null, and
    * withOrg can set them later on a copy.
    */
   public VirtualMachineDetails(String id, boolean replicated,
                                String replicationDestination, String name,
                                String vappId,
                                String vappName, int memoryMB, int cpus,
                                String vdcId, String guestOs, String status, Boolean encrypted,
                                List<VmNetwork> networks,
                                List<VmDisk> disks,
                                long createOn,
                                String sizingPolicyId, String placementPolicyId) {
      super(id, replicated, replicationDestination, name,
            vappId, vappName, memoryMB, cpus, null, null, vdcId, guestOs,
            status, encrypted, sizingPolicyId, placementPolicyId);
      this.networks = networks;
      this.disks = disks;
      this.createdOn = createOn;
   }

   /**
    * Sets both orgId and org on a new copy that keeps networks, disks and createdOn. This
    * overloads rather than overrides the one-argument withOrg from VirtualMachine, which is still
    * callable here and returns a plain VirtualMachine without the three detail fields.
    */
   public VirtualMachineDetails withOrg(String orgId, String org) {
      return new VirtualMachineDetails(
         this.id, this.replicated, this.replicationDestination, this.name,
         this.vappId, this.vappName, this.memoryMB, this.cpus,
         orgId, org,
         this.vdcId, this.guestOs, this.status, this.encrypted,
         this.networks, this.disks, this.createdOn,
         this.sizingPolicyId, this.placementPolicyId);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // Requires the other object to be a VirtualMachineDetails before running the parent check;
      // the lists are then compared element by element, in order, through List.equals.
      if (!(o instanceof VirtualMachineDetails)) return false;
      if (!super.equals(o)) return false;
      VirtualMachineDetails that = (VirtualMachineDetails) o;
      return createdOn == that.createdOn &&
             Objects.equals(networks, that.networks) &&
             Objects.equals(disks, that.disks);
   }

   @Override
   public int hashCode() {
      // Folds the parent hash into the new one, keeping hashCode consistent with the chained
      // equals.
      return Objects.hash(super.hashCode(), networks, disks, createdOn);
   }

   @Override
   public String toString() {
      return "VirtualMachineDetails{" +
             "networks=" + networks +
             ", disks=" + disks +
             ", createdOn=" + createdOn +
             ", id='" + id + '\'' +
             ", replicated=" + replicated +
             ", replicationDestination='" + replicationDestination + '\'' +
             ", name='" + name + '\'' +
             ", vappId='" + vappId + '\'' +
             ", vappName='" + vappName + '\'' +
             ", memoryMB=" + memoryMB +
             ", cpus=" + cpus +
             ", vdcId='" + vdcId + '\'' +
             ", guestOs='" + guestOs + '\'' +
             ", status='" + status + '\'' +
             ", org='" + org + '\'' +
             ", orgId='" + orgId + '\'' +
             ", encrypted=" + encrypted +
             ", sizingPolicyId='" + sizingPolicyId + '\'' +
             ", placementPolicyId='" + placementPolicyId + '\'' +
             '}';
   }
}
