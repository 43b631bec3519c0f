/*
 * Immutable VM specification read from JSON. It holds an info message, OS type, firmware, virtual
 * CPU type, cores per socket, CPU count, and configured CPU (MHz) and memory (MB) resources. It is
 * compared, hashed and printed by all eight fields.
 */
package com.vmware.h4.cloud.peer.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@SuppressWarnings({"PMD.FieldDeclarationsShouldBeAtStartOfClass"})
public class VmSpec {

   public final String infoMsg;
   public final String osType;
   public final String firmware;
   public final String virtualCpuType;
   // Boxed, so a missing value stays null. numCpus below is primitive and becomes 0 when absent.
   public final Integer numCoresPerSocket;
   public final int numCpus;
   // Filled from the JSON key "configuredCpuResourceMhz"; the field name drops the "d", so the key
   // and the field name differ.
   public final Long configureCpuResourceMhz;
   public final Long configuredMemoryResourceMB;

   // The constructor parameter configuredCpuResourceMhz is assigned to configureCpuResourceMhz;
   // renaming either one means keeping that assignment in step.
   @JsonCreator
   public VmSpec(@JsonProperty("infoMsg") String infoMsg,
                 @JsonProperty("osType") String osType,
                 @JsonProperty("firmware") String firmware,
                 @JsonProperty("virtualCpuType") String virtualCpuType,
                 @JsonProperty("numCoresPerSocket") Integer numCoresPerSocket,
                 @JsonProperty("numCpus") int numCpus,
                 @JsonProperty("configuredCpuResourceMhz") Long configuredCpuResourceMhz,
                 @JsonProperty("configuredMemoryResourceMB") Long configuredMemoryResourceMB) {
      this.infoMsg = infoMsg;
      this.osType = osType;
      this.firmware = firmware;
      this.virtualCpuType = virtualCpuType;
      this.numCoresPerSocket = numCoresPerSocket;
      this.numCpus = numCpus;
      this.configureCpuResourceMhz = configuredCpuResourceMhz;
      this.configuredMemoryResourceMB = configuredMemoryResourceMB;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      VmSpec vmSpec = (VmSpec) o;
      // numCpus is compared first with == as a primitive; the remaining seven fields use null-safe
      // Objects.equals.
      return numCpus == vmSpec.numCpus && Objects.equals(infoMsg, vmSpec.infoMsg) && Objects
            .equals(osType, vmSpec.osType) && Objects
            .equals(firmware, vmSpec.firmware) && Objects
            .equals(virtualCpuType, vmSpec.virtualCpuType) && Objects
            .equals(numCoresPerSocket, vmSpec.numCoresPerSocket) && Objects
            .equals(configureCpuResourceMhz, vmSpec.configureCpuResourceMhz) && Objects
            .equals(configuredMemoryResourceMB, vmSpec.configuredMemoryResourceMB);
   }

   @Override
   public int hashCode() {
      // Hashes the same eight fields that equals compares.
      return Objects.hash(infoMsg, osType, firmware, virtualCpuType, numCoresPerSocket, numCpus,
                          configureCpuResourceMhz, configuredMemoryResourceMB);
   }

   @Override
   public String toString() {
      // String fields are wrapped in single quotes, so a null string prints as 'null'. Numeric
      // fields are printed bare, and a null Integer or Long prints as null.
      return "VmSpec{" +
             "infoMsg='" + infoMsg + '\'' +
             ", osType='" + osType + '\'' +
             ", firmware='" + firmware + '\'' +
             ", virtualCpuType='" + virtualCpuType + '\'' +
             ", numCoresPerSocket=" + numCoresPerSocket +
             ", numCpus=" + numCpus +
             ", configureCpuResourceMhz=" + configureCpuResourceMhz +
             ", configuredMemoryResourceMB=" + configuredMemoryResourceMB +
             '}';
   }
}
