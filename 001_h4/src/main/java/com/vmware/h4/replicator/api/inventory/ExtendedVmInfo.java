/*
 * Immutable snapshot of one virtual machine as exchanged in JSON: identity, hardware, power and
 * connection state, plus its disks and typed network adapters. The annotated constructor is the
 * only way to build one, and it stores every argument as given. Equality, hashing and toString
 * cover all thirteen fields, and the nested lists are compared through each element's own equals.
 * Two snapshots therefore match only when every field matches.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

@Since("4.7")
public class ExtendedVmInfo {

   public final String id;
   public final String vcId;
   public final String name;
   /**
    * The NotNull constraint takes effect only where a Bean Validation validator runs on the
    * object; the constructor itself accepts null.
    */
   @NotNull
   public final String hardwareVersion;
   /**
    * These are primitive ints, so an absent JSON value arrives as 0 under Jackson's defaults. The
    * boxed isHbrReplicated and numCoresPerSocket can stay null instead.
    */
   public final int cpus;
   public final int memory;
   public final VmPowerState powerState;
   /**
    * The lists are kept by reference, not copied, so later changes to the caller's list show
    * through here and change the results of equals and hashCode.
    */
   public final List<DiskInfo> disks;
   public final List<ExtendedNicInfo> nics;
   public final CryptoKey cryptoKey;
   public final Boolean isHbrReplicated;
   public final ConnectionState connectionState;
   public final Integer numCoresPerSocket;

   @JsonCreator
   public ExtendedVmInfo(@JsonProperty("id") String id,
         @JsonProperty("vcId") String vcId,
         @JsonProperty("name") String name,
         @JsonProperty("hardwareVersion") String hardwareVersion,
         @JsonProperty("cpus") int cpus,
         @JsonProperty("memory") int memory,
         @JsonProperty("powerState") VmPowerState powerState,
         @JsonProperty("disks") List<DiskInfo> disks,
         @JsonProperty("nics") List<ExtendedNicInfo> nics,
         @JsonProperty("cryptoKey") CryptoKey cryptoKey,
         @JsonProperty("isHbrReplicated") Boolean isHbrReplicated,
         @JsonProperty("connectionState") ConnectionState connectionState,
         @JsonProperty("numCoresPerSocket") Integer numCoresPerSocket) {
      this.id = id;
      this.vcId = vcId;
      this.name = name;
      this.hardwareVersion = hardwareVersion;
      this.cpus = cpus;
      this.memory = memory;
      this.powerState = powerState;
      this.disks = disks;
      this.nics = nics;
      this.cryptoKey = cryptoKey;
      this.isHbrReplicated = isHbrReplicated;
      this.connectionState = connectionState;
      this.numCoresPerSocket = numCoresPerSocket;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      ExtendedVmInfo that = (ExtendedVmInfo) o;
      // Lists compare element by element in order, so the same disks listed in a different order
      // make two snapshots unequal.
      return cpus == that.cpus && memory == that.memory && Objects.equals(id, that.id)
            && Objects.equals(vcId, that.vcId) && Objects.equals(name, that.name) && Objects.equals(hardwareVersion,
            that.hardwareVersion) && powerState == that.powerState && Objects.equals(disks,
            that.disks) && Objects.equals(nics, that.nics) && Objects.equals(cryptoKey, that.cryptoKey)
            && Objects.equals(isHbrReplicated, that.isHbrReplicated) && connectionState == that.connectionState
            && Objects.equals(numCoresPerSocket, that.numCoresPerSocket);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int hashCode() {
      return Objects.hash(id, vcId, name, hardwareVersion, cpus, memory, powerState, disks, nics, cryptoKey,
            isHbrReplicated, connectionState, numCoresPerSocket);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
      return "ExtendedVmInfo{" +
            "id='" + id + '\'' +
            ", vcId='" + vcId + '\'' +
            ", name='" + name + '\'' +
            ", hardwareVersion='" + hardwareVersion + '\'' +
            ", cpus=" + cpus +
            ", memory=" + memory +
            ", powerState=" + powerState +
            ", disks=" + disks +
            ", nics=" + nics +
            ", cryptoKey=" + cryptoKey +
            ", isHbrReplicated=" + isHbrReplicated +
            ", connectionState=" + connectionState +
            ", numCoresPerSocket=" + numCoresPerSocket +
            '}';
   }
}
