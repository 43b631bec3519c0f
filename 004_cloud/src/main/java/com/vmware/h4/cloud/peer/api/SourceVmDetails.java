/*
 * Immutable aggregate that describes a source VM: source info, vApp descriptor, basic VM info,
 * startup settings, a metadata map and hardware version. It also holds the fields marked @Since:
 * primary NIC index, NICs, disks, VM spec and security tags. Jackson builds it through the
 * annotated constructor, and equals, hashCode and toString all cover the same eleven fields.
 */
package com.vmware.h4.cloud.peer.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.VappDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.MetadataValue;
import com.vmware.h4.cloud.api.model.replication.vapp.VmStartupInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicDescriptor;
import com.vmware.h4.cloud.api.model.replication.vm.VmSecurityTag;
import com.vmware.h4.cloud.api.model.replication.vm.VmSourceInfo;
import com.vmware.h4.cloud.model.SourceVmInfo;
import com.vmware.h4.replicator.api.inventory.DiskInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("PMD.DataClass")
public class SourceVmDetails {

   /**
    * Details of vm source.
    */
   public final VmSourceInfo sourceInfo;

   /**
    * Details of vapp.
    */
   public final VappDescriptor vappDescriptor;

   /**
    * Basic vm metadata.
    */
   public final SourceVmInfo sourceVmInfo;

   /**
    * Vm startup properties.
    */
   public final VmStartupInfo vmStartupInfo;

   /**
    * Map of metadata values
    */
   public final Map<String, MetadataValue> vmMetadata;

   /**
    * Source VM hardware version
    */
   public final int hwVersion;
   
   
   // fields since introduced in 3.5
   
   @Since("3.5")
   public final Integer primaryNicIndex;
   
   /**
    * List of nics and their configuration details. Since 3.5.
    */
   @Since("3.5")
   public final List<VmNicDescriptor> nics;
   
   /**
    * List of disk informations. Since 3.5.
    */
   @Since("3.5")
   public final List<DiskInfo> disks;

   @Since("4.6")
   public final VmSpec vmSpec;

   @Since("4.7")
   public final List<VmSecurityTag> vmSecurityTags;

   /**
    * hwVersion is a primitive int, so a missing JSON value becomes 0. primaryNicIndex is an
    * Integer, so a missing value stays null and stays distinct from index 0.
    */
   @JsonCreator
   public SourceVmDetails(
         @JsonProperty("sourceInfo") VmSourceInfo sourceInfo,
         @JsonProperty("vappDescriptor") VappDescriptor vappDescriptor,
         @JsonProperty("sourceVmInfo") SourceVmInfo sourceVmInfo,
         @JsonProperty("vmStartupInfo") VmStartupInfo vmStartupInfo,
         @JsonProperty("vmMetadata") Map<String, MetadataValue> vmMetadata,
         @JsonProperty("hwVersion") int hwVersion,
         @JsonProperty("primaryNicIndex") Integer primaryNicIndex,
         @JsonProperty("nics") List<VmNicDescriptor> nics,
         @JsonProperty("disks") List<DiskInfo> disks,
         @JsonProperty("vmSpec") VmSpec vmSpec,
         @JsonProperty("vmSecurityTags") List<VmSecurityTag> vmSecurityTags
   ) {
      this.sourceInfo = sourceInfo;
      this.vappDescriptor = vappDescriptor;
      this.sourceVmInfo = sourceVmInfo;
      this.vmStartupInfo = vmStartupInfo;
      // The map and the lists are stored as passed, with no copies, so later changes by whoever
      // holds them are visible here.
      this.vmMetadata = vmMetadata;
      this.hwVersion = hwVersion;
      this.primaryNicIndex = primaryNicIndex;
      this.nics = nics;
      this.disks = disks;
      this.vmSpec = vmSpec;
      this.vmSecurityTags = vmSecurityTags;
   }

   @Override
   public String toString() {
      // Prints every field through its own toString with no masking, so the output can be long for
      // large NIC or disk lists.
      return "SourceVmDetails{"
            + "sourceInfo=" + sourceInfo
            + ", vappDescriptor=" + vappDescriptor
            + ", sourceVmInfo=" + sourceVmInfo
            + ", vmStartupInfo=" + vmStartupInfo
            + ", vmMetadata=" + vmMetadata
            + ", hwVersion=" + hwVersion
            + ", primaryNicIndex=" + primaryNicIndex
            + ", nics=" + nics
            + ", disks=" + disks
            + ", vmSpec=" + vmSpec
            + ", vmSecurityTags=" + vmSecurityTags
            + '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      SourceVmDetails that = (SourceVmDetails) o;
      // hwVersion is compared with == because it is primitive; the other fields use
      // Objects.equals, where two nulls count as equal.
      return hwVersion == that.hwVersion && Objects.equals(sourceInfo, that.sourceInfo)
            && Objects.equals(vappDescriptor, that.vappDescriptor) && Objects
            .equals(sourceVmInfo, that.sourceVmInfo)
            && Objects.equals(vmStartupInfo, that.vmStartupInfo) && Objects
            .equals(vmMetadata, that.vmMetadata) && Objects
            .equals(primaryNicIndex, that.primaryNicIndex) && Objects.equals(nics, that.nics)
            && Objects.equals(disks, that.disks) && Objects.equals(vmSpec, that.vmSpec)
            && Objects.equals(vmSecurityTags, that.vmSecurityTags);
   }

   @Override
   public int hashCode() {
      // Objects.hash boxes hwVersion and hashes the same fields that equals compares, keeping the
      // two consistent.
      return Objects
            .hash(sourceInfo, vappDescriptor, sourceVmInfo, vmStartupInfo, vmMetadata, hwVersion,
                  primaryNicIndex, nics, disks, vmSpec, vmSecurityTags);
   }
}
