/*
 * Immutable hardware summary of a machine as exchanged over JSON: firmware, a secure boot flag,
 * CPU, memory and NIC figures, and a list of ColdMigrationDiskInfo. ColdMigrationInfo nests it, so
 * this equals and hashCode form part of that class's equality.
 */
package com.vmware.h4.cloud.api.model.replication.coldmigration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.7")
public class HardwareInfo {

   public final String firmware;
   /**
    * Every field is a boxed or reference type, so any of them may be null.
    */
   public final Boolean secureBoot;
   public final Integer cpuSockets;
   public final Integer cpuCoresPerSocket;
   public final Long totalMemory;
   public final Integer nics;
   /**
    * The constructor stores the list reference it receives; final stops reassignment but not
    * changes to the list's contents made through this or another reference.
    */
   public final List<ColdMigrationDiskInfo> disks;

   @JsonCreator
   public HardwareInfo(
      @JsonProperty("firmware") final String firmware,
      @JsonProperty("secureBoot") final Boolean secureBoot,
      @JsonProperty("cpuSockets") final Integer cpuSockets,
      @JsonProperty("cpuCoresPerSocket") final Integer cpuCoresPerSocket,
      @JsonProperty("totalMemory") final Long totalMemory,
      @JsonProperty("nics") final Integer nics,
      @JsonProperty("disks") final List<ColdMigrationDiskInfo> disks
   ) {
      this.firmware = firmware;
      this.secureBoot = secureBoot;
      this.cpuSockets = cpuSockets;
      this.cpuCoresPerSocket = cpuCoresPerSocket;
      this.totalMemory = totalMemory;
      this.nics = nics;
      this.disks = disks;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {return true;}
      if (o == null || getClass() != o.getClass()) {return false;}
      final HardwareInfo that = (HardwareInfo) o;
      // List equality is order-sensitive and element-wise. The same two disks listed in swapped
      // order compare unequal, and a null list is not equal to an empty one.
      return Objects.equals(firmware, that.firmware) &&
         Objects.equals(secureBoot, that.secureBoot) &&
         Objects.equals(cpuSockets, that.cpuSockets) &&
         Objects.equals(cpuCoresPerSocket, that.cpuCoresPerSocket) &&
         Objects.equals(totalMemory, that.totalMemory) &&
         Objects.equals(nics, that.nics) &&
         Objects.equals(disks, that.disks);
   }

   @Override
   public int hashCode() {
      // Hashes the same seven fields as equals; the disks list contributes its own hash, built
      // from each disk's hashCode in order.
      return Objects.hash(
         firmware,
         secureBoot,
         cpuSockets,
         cpuCoresPerSocket,
         totalMemory,
         nics,
         disks
      );
   }

   @Override
   public String toString() {
      // disks prints through the list's toString, for example disks=[ColdMigrationDiskInfo{id=…,
      // syncOffset=0, capacity=1024}]. firmware alone is quoted.
      return "HardwareInfo{" +
         "firmware='" + firmware + '\'' +
         ", secureBoot=" + secureBoot +
         ", cpuSockets=" + cpuSockets +
         ", cpuCoresPerSocket=" + cpuCoresPerSocket +
         ", totalMemory=" + totalMemory +
         ", nics=" + nics +
         ", disks=" + disks +
         '}';
   }

}
