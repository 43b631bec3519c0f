/*
 * Captures a source vApp's settings in an immutable object: site, vApp id, a vApp descriptor,
 * per-VM descriptors, and catalog and VDC names tagged 4.6. The nested VmDescriptor holds one VM's
 * identity, startup info, metadata map, guest customization, OVF sections, NIC list and security
 * tags. Jackson builds both through annotated constructors, and both compare by value across every
 * field. A set of these, as VappSettingsResponse holds, therefore dedupes by content. Because
 * equality reaches into the lists, element order in vmDescriptors and in each VM's lists matters,
 * while the metadata map compares regardless of entry order.
 */
package com.vmware.h4.cloud.api.model.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.VappDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.MetadataValue;
import com.vmware.h4.cloud.api.model.replication.vapp.VmStartupInfo;
import com.vmware.h4.cloud.api.model.replication.vm.OvfSection;
import com.vmware.h4.cloud.api.model.replication.vm.VmGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicDescriptor;
import com.vmware.h4.cloud.api.model.replication.vm.VmSecurityTag;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Source vApp settings.
 */
public class VappSettings {
    public final String site;

    public final String vappId;
    public final VappDescriptor descriptor;
    /**
     * The list is stored as passed, not copied, and hashCode reads it on every call. An instance
     * kept in a HashSet must not have this list changed afterwards, or lookups will miss it.
     */
    public final List<VmDescriptor> vmDescriptors;

    /**
     * This and the other 4.6 fields are null when the JSON omits them; equals treats two nulls as
     * equal.
     */
    @Since("4.6")
    public final String sourceCatalogId;
    @Since("4.6")
    public final String sourceCatalogName;
    @Since("4.6")
    public final String sourceVdcName;


    /**
     * Maps each JSON property to the parameter of the same name; absent properties arrive as null,
     * and none of the seven values is checked.
     */
    @JsonCreator
    public VappSettings(final @JsonProperty("site") String site,
                        final @JsonProperty("vappId") String vappId,
                        final @JsonProperty("descriptor") VappDescriptor descriptor,
                        final @JsonProperty("vmDescriptors") List<VmDescriptor> vmDescriptors,
                        final @JsonProperty("sourceCatalogId") String sourceCatalogId,
                        final @JsonProperty("sourceCatalogName") String sourceCatalogName,
                        final @JsonProperty("sourceVdcName") String sourceVdcName
    ) {
        this.site = site;
        this.vappId = vappId;
        this.descriptor = descriptor;
        this.vmDescriptors = vmDescriptors;

        this.sourceCatalogId = sourceCatalogId;
        this.sourceCatalogName = sourceCatalogName;
        this.sourceVdcName = sourceVdcName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final VappSettings that = (VappSettings) o;
        // Compares the nested descriptor and the VM list through their own equals. Two settings
        // whose VMs appear in a different order are therefore unequal.
        return Objects.equals(site, that.site) &&
               Objects.equals(vappId, that.vappId) &&
               Objects.equals(descriptor, that.descriptor) &&
               Objects.equals(vmDescriptors, that.vmDescriptors) &&
               Objects.equals(sourceCatalogId, that.sourceCatalogId) &&
               Objects.equals(sourceCatalogName, that.sourceCatalogName) &&
               Objects.equals(sourceVdcName, that.sourceVdcName);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, which keeps the two consistent for
        // use as set elements.
        return Objects.hash(site, vappId, descriptor, vmDescriptors, sourceCatalogId, sourceCatalogName, sourceVdcName);
    }

    @Override
    public String toString() {
        // The VM list is printed through the list's toString, which calls VmDescriptor.toString on
        // each element, so one string shows every VM.
        return "VappSettings{" +
               "site='" + site + '\'' +
               ", vappId='" + vappId + '\'' +
               ", descriptor=" + descriptor +
               ", vmDescriptors=" + vmDescriptors +
               ", sourceCatalogId='" + sourceCatalogId + '\'' +
               ", sourceCatalogName='" + sourceCatalogName + '\'' +
               ", sourceVdcName='" + sourceVdcName + '\'' +
               '}';
    }

    /**
     * Describes one VM inside the vApp settings; fields tagged 3.5 or 4.7 are null when the JSON
     * omits them.
     */
    public static class VmDescriptor {
        public final String vmId;

        public final String vmName;

        public final String vmDescription;

        public final VmStartupInfo startupInfo;

        /**
         * Map equality ignores entry order, so two descriptors with the same metadata entries
         * match whatever map implementation holds them.
         */
        public final Map<String, MetadataValue> metadata;


        @Since("3.5")
        public final VmGuestCustomizationSettings vmGuestCustomizationSettings;

        @Since("3.5")
        public final List<OvfSection> vmOvfSections;

        /**
         * Boxed, so an omitted index stays null instead of defaulting to 0.
         */
        @Since("3.5")
        public final Integer primaryNicIndex;

        @Since("3.5")
        public final List<VmNicDescriptor> nics;

        @Since("4.7")
        public final List<VmSecurityTag> vmSecurityTags;


        /**
         * Takes ten parameters in the same order as the fields; properties absent from the JSON
         * arrive as null.
         */
        @JsonCreator
        public VmDescriptor(final @JsonProperty("vmId") String vmId,
                            final @JsonProperty("vmName") String vmName,
                            final @JsonProperty("vmDescription") String vmDescription,
                            final @JsonProperty("startupInfo") VmStartupInfo startupInfo,
                            final @JsonProperty("metadata") Map<String, MetadataValue> metadata,
                            final @JsonProperty("vmGuestCustomizationSettings") VmGuestCustomizationSettings vmGuestCustomizationSettings,
                            final @JsonProperty("vmOvfSections") List<OvfSection> vmOvfSections,
                            final @JsonProperty("primaryNicIndex") Integer primaryNicIndex,
                            final @JsonProperty("nics") List<VmNicDescriptor> nics,
                            final @JsonProperty("vmSecurityTags") List<VmSecurityTag> vmSecurityTags
        ) {
            this.vmId = vmId;
            this.vmName = vmName;
            this.vmDescription = vmDescription;
            this.startupInfo = startupInfo;
            this.metadata = metadata;

            this.vmGuestCustomizationSettings = vmGuestCustomizationSettings;
            this.vmOvfSections = vmOvfSections;
            this.primaryNicIndex = primaryNicIndex;
            this.nics = nics;
            this.vmSecurityTags = vmSecurityTags;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            // Uses instanceof here, unlike the exact class check in VappSettings.equals, so a
            // VmDescriptor subclass with equal fields compares equal; null fails the test.
            if (!(o instanceof VmDescriptor)) return false;
            final VmDescriptor that = (VmDescriptor) o;
            return Objects.equals(vmId, that.vmId) &&
                   Objects.equals(vmName, that.vmName) &&
                   Objects.equals(vmDescription, that.vmDescription) &&
                   Objects.equals(startupInfo, that.startupInfo) &&
                   Objects.equals(metadata, that.metadata) &&
                   Objects.equals(vmGuestCustomizationSettings, that.vmGuestCustomizationSettings) &&
                   Objects.equals(vmOvfSections, that.vmOvfSections) &&
                   Objects.equals(primaryNicIndex, that.primaryNicIndex) &&
                   Objects.equals(nics, that.nics) &&
                   Objects.equals(vmSecurityTags, that.vmSecurityTags);
        }

        @Override
        public int hashCode() {
            // Hashes all ten fields that equals compares, so a descriptor inside a set or list
            // hashes consistently with its equality.
            return Objects.hash(vmId, vmName, vmDescription, startupInfo, metadata, vmGuestCustomizationSettings, vmOvfSections, primaryNicIndex, nics, vmSecurityTags);
        }

        @Override
        public String toString() {
            // Nested values such as metadata, OVF sections and NICs are printed through their own
            // toString.
            return "VmDescriptor{" +
                   "vmId='" + vmId + '\'' +
                   ", vmName='" + vmName + '\'' +
                   ", vmDescription='" + vmDescription + '\'' +
                   ", startupInfo=" + startupInfo +
                   ", metadata=" + metadata +
                   ", vmGuestCustomizationSettings=" + vmGuestCustomizationSettings +
                   ", vmOvfSections=" + vmOvfSections +
                   ", primaryNicIndex=" + primaryNicIndex +
                   ", nics=" + nics +
                   ", vmSecurityTags=" + vmSecurityTags +
                   '}';
        }
    }
}
