/*
 * Describes what is being replicated, as a Jackson-polymorphic hierarchy keyed by a "type"
 * property with five concrete shapes. Two are vCenter shapes, a VM or a vApp, which share a
 * vCenter UUID through an abstract intermediate class. Three are Cloud Director shapes: a VM, a
 * vApp or a vApp template. Every shape carries the site. Callers probe the kind with an is-method
 * and then downcast with the matching as-method. Equality and hashing are layered: each subclass
 * first delegates to its parent, so site (plus vcUuid for vCenter shapes) takes part in every
 * comparison, and the runtime classes must match exactly.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.vapp.VmStartupInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Type names differ from class names. For example, {"type":"vm","site":"s1","vmId":"v1"} becomes a
 * VcloudSourceVm, while "vcVm" selects VcSourceVm and "vcVapp" selects VcSourceVapp.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = ReplicationSource.VcSourceVm.class, name = "vcVm"),
        @JsonSubTypes.Type(value = ReplicationSource.VcSourceVapp.class, name = "vcVapp"),
        @JsonSubTypes.Type(value = ReplicationSource.VcloudSourceVm.class, name = "vm"),
        @JsonSubTypes.Type(value = ReplicationSource.VcloudSourceVapp.class, name = "vapp"),
        @JsonSubTypes.Type(value = ReplicationSource.VcloudSourceVappTemplate.class, name = "vappTemplate")
})
@Api(value = "${replication.src.example}")
@ApiModel(description = "Represents information related to a replicated source.")
public abstract class ReplicationSource {

    @ApiModelProperty(value = "${replicationSource.site.description}",
            example = "${replicationSource.site.example}")
    public final String site;

    // Only the nested subclasses call this; site is stored as given, including null.
    protected ReplicationSource(String site) {
        this.site = site;
    }

    // Each is-method is marked ignored so Jackson does not emit it as an extra boolean property.
    // This one is true for both VcSourceVm and VcSourceVapp because both extend VcSource.
    @JsonIgnore
    public boolean isVcSource() {
        return this instanceof VcSource;
    }

    @JsonIgnore
    public boolean isVcVmSource() {
        return this instanceof VcSourceVm;
    }

    @JsonIgnore
    public boolean isVcVappSource() {
        return this instanceof VcSourceVapp;
    }

    // This and the next two checks match the Cloud Director shapes, which have no vCenter UUID.
    @JsonIgnore
    public boolean isVappSource() {
        return this instanceof VcloudSourceVapp;
    }

    @JsonIgnore
    public boolean isVmSource() {
        return this instanceof VcloudSourceVm;
    }

    @JsonIgnore
    public boolean isVappTemplateSource() {
        return this instanceof VcloudSourceVappTemplate;
    }

    // Every as-method casts without checking, so a mismatched call throws ClassCastException; the
    // paired is-method is the guard to call first.
    public VcSourceVm asVcVm() {
        return (VcSourceVm)this;
    }

    public VcSourceVapp asVcVapp() {
        return (VcSourceVapp)this;
    }

    // Lets code that only needs vcUuid and site treat VM and vApp vCenter sources alike.
    public VcSource asVcSource() {
        return (VcSource)this;
    }

    public VcloudSourceVm asVm() {
        return (VcloudSourceVm)this;
    }

    public VcloudSourceVapp asVapp() {
        return (VcloudSourceVapp)this;
    }

    public VcloudSourceVappTemplate asVappTemplate() {
        return (VcloudSourceVappTemplate) this;
    }

    // The exact class comparison means a VcSourceVm and a VcSourceVapp with the same site are
    // never equal. Subclasses call this first, which rejects null before they touch the other
    // object's fields.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReplicationSource that = (ReplicationSource) o;
        return Objects.equals(site, that.site);
    }

    @Override
    public int hashCode() {
        // Subclass hashes fold this value in, so site always contributes to the final hash.
        return Objects.hash(site);
    }


    // Abstract and without a creator of its own; its constructor is reached only through super
    // calls from the VM and vApp subclasses, whose creators pass vcUuid along.
    @ApiModel(description = "Represents information related to a replicated on-premises source.")
    public static abstract class VcSource extends ReplicationSource {

        @ApiModelProperty(value = "${replicationSource.vcUuid.description}",
                example = "${replicationSource.vcUuid.example}")
        public final String vcUuid;

        /**
         * @param site site
         * @param vcUuid vCenter UUID
         */
        public VcSource(@JsonProperty(value = "site") String site,
                        @JsonProperty(value = "vcUuid") String vcUuid) {
            super(site);
            this.vcUuid = vcUuid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // The parent check compares site; only after it passes is vcUuid compared here.
            if (!super.equals(o)) return false;
            VcSource vcSource = (VcSource) o;
            return Objects.equals(vcUuid, vcSource.vcUuid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), vcUuid);
        }
    }

    @ApiModel(description = "Represents information related to a replicated on-premises source VM.")
    public static class VcSourceVm extends VcSource {

        @ApiModelProperty(
                value = "${replicationSource.vcSourceVm.vmId.description}",
                example = "${replicationSource.vcSourceVm.vmId.example}")
        public final String vmId;
        
        /**
         * Stored as given, so null and an empty list remain different values for equality and
         * hashing.
         */
        @ApiModelProperty(
        		value = "${replicationSource.excludedDisks.description}", 
        		example = "${replicationSource.excludedDisks.example}")
        @Since(value = "3.5")
        public final List<Integer> excludedDisks;

        @ApiModelProperty(
                value = "${replicationSource.vappName.description}",
                example = "${replicationSource.vappName.example}")
        @Since("4.3")
        public final String vappName;

        /**
         * Held as a single value here, whereas the vApp variant keeps one per VM in a map.
         */
        @ApiModelProperty(
                value = "${replicationSource.vmStartupInfo.description}")
        @Since("4.3")
        public final VmStartupInfo vmStartupInfo;

        /**
         * @param site site
         * @param vcUuid vCenter UUID
         * @param vmId VM ID
         * @param excludedDisks excluded disks in case of Vc case
         */
        @JsonCreator
        public VcSourceVm(@JsonProperty("site") String site,
                          @JsonProperty("vcUuid") String vcUuid,
                          @JsonProperty("vmId") String vmId,
                          @JsonProperty("excludedDisks") List<Integer> excludedDisks,
                          @JsonProperty("vappName") String vappName,
                          @JsonProperty("vmStartupInfo") VmStartupInfo vmStartupInfo) {
            // Site and vcUuid go to the VcSource constructor; the remaining four values are
            // assigned directly without copying.
            super(site, vcUuid);
            this.vmId = vmId;
            this.excludedDisks = excludedDisks;
            this.vappName = vappName;
            this.vmStartupInfo = vmStartupInfo;
        }

        /**
         * Unlike the other shapes' string forms, this one leaves out site and vcUuid, so two
         * sources from different sites can print identically.
         */
        @Override
        public String toString() {
            return "VcSourceVm {" +
                    "vmId=" + vmId +
                    ", excludedDisks=" + excludedDisks +
                    ", vappName=" + vappName +
                    ", vmStartupInfo=" + vmStartupInfo +
                    "}";
        }

        @Override
        public int hashCode() {
            // Covers the inherited site and vcUuid hash plus all four fields this class compares,
            // matching what equals checks.
            return Objects.hash(super.hashCode(), excludedDisks, vappName, vmId, vmStartupInfo);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            // The parent check runs before obj.getClass() below. It returns false for null, so
            // that later call cannot hit a null reference.
            if (!super.equals(obj))
                return false;
            if (getClass() != obj.getClass())
                return false;
            VcSourceVm other = (VcSourceVm) obj;
            return Objects.equals(excludedDisks, other.excludedDisks)
                    && Objects.equals(vappName, other.vappName)
                    && Objects.equals(vmId, other.vmId)
                    && Objects.equals(vmStartupInfo, other.vmStartupInfo);
        }
    }

    @Since("3.5")
    @ApiModel(description = "Represents information related to a replicated on-premises source vApp.")
    public static class VcSourceVapp extends VcSource {

        @ApiModelProperty(
                value = "${replicationSource.vappName.description}",
                example = "${replicationSource.vappName.example}"
        )
        public final String vappName;

        @ApiModelProperty(
                value = "${replicationSource.vmIds.description}",
                example = "${replicationSource.vmIds.example}")
        public final List<String> vmIds;

        @ApiModelProperty(
                value = "${replicationSource.vmStartupInfoMap.description}")
        public final Map<String, VmStartupInfo> vmStartupInfoMap;

        @ApiModelProperty(
                value = "${replicationSource.vmExcludedDisks.description}",
                example = "${replicationSource.vmExcludedDisks.example}")
        @Since(value = "3.5")
        public final Map<String, List<Integer>> vmExcludedDisks;

        @JsonCreator
        public VcSourceVapp(@JsonProperty(value = "site") String site,
                            @JsonProperty(value = "vcUuid") String vcUuid,
                            @JsonProperty(value = "vappName") String vappName,
                            @JsonProperty(value = "vmIds") List<String> vmIds,
                            @JsonProperty(value = "vmStartupInfoMap") Map<String, VmStartupInfo> vmStartupInfoMap,
                            @JsonProperty(value = "vmExcludedDisks") Map<String, List<Integer>> vmExcludedDisks) {
            super(site, vcUuid);
            this.vappName = vappName;
            this.vmIds = vmIds;
            // A missing vmStartupInfoMap becomes an empty map, so a body that omits it and one
            // that sends {} give equal objects. The vmIds and vmExcludedDisks fields get no such
            // default and may stay null.
            this.vmStartupInfoMap = vmStartupInfoMap != null ? vmStartupInfoMap : Collections.emptyMap();
            this.vmExcludedDisks = vmExcludedDisks;
        }

        @Override
        public String toString() {
            return "VcSourceVapp{" +
                    "site='" + site + '\'' +
                    ", vcUuid='" + vcUuid + '\'' +
                    ", vappName='" + vappName + '\'' +
                    ", vmIds=" + vmIds +
                    ", vmStartupInfoMap=" + vmStartupInfoMap +
                    ", vmExcludedDisks=" + vmExcludedDisks +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            VcSourceVapp that = (VcSourceVapp) o;
            // All four own fields must match, after the parent chain has already matched class,
            // site and vcUuid.
            return Objects.equals(vappName, that.vappName) && Objects.equals(vmIds, that.vmIds) && Objects.equals(vmStartupInfoMap, that.vmStartupInfoMap) && Objects.equals(vmExcludedDisks, that.vmExcludedDisks);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), vappName, vmIds, vmStartupInfoMap, vmExcludedDisks);
        }
    }

    // A Cloud Director VM source identifies its VM by vmId alone; there is no vCenter UUID, so
    // equality rests on site, vmId and excludedDisks.
    @ApiModel(description = "Represents information related to a replicated source VMware Cloud Director VM.")
    public static class VcloudSourceVm extends ReplicationSource {

        @ApiModelProperty(value = "${replicationSource.vcloudSourceVm.vmId.description}",
                example = "${replicationSource.vcloudSourceVm.vmId.example}")
        public final String vmId;
        
        @ApiModelProperty(value = "${replicationSource.excludedDisks.description}",
        				  example = "${replicationSource.excludedDisks.example}")
        @Since("3.5")
        public final List<Integer> excludedDisks;
         

        /**
         * Constructor
         *
         * @param site          The site from which the VM is replicated
         * @param vmId          The id of the vCloud VM being replicated
         * @param excludedDisks Optional field indicating what disks to be excluded from replication
         */
        @JsonCreator
        public VcloudSourceVm(@JsonProperty("site") String site,
                              @JsonProperty("vmId") String vmId,
                              @JsonProperty("excludedDisks") List<Integer> excludedDisks) {
            // The excluded-disk list is kept by reference exactly as received, null included.
            super(site);
            this.vmId = vmId;
            this.excludedDisks = excludedDisks;
        }

        @Override
        public String toString() {
            return "VcloudSourceVm{" +
                    "site='" + site + '\'' +
                    ", vmId='" + vmId + '\'' +
                    ", excludedDisks=" + excludedDisks +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            VcloudSourceVm that = (VcloudSourceVm) o;
            return Objects.equals(vmId, that.vmId) && Objects.equals(excludedDisks, that.excludedDisks);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), vmId, excludedDisks);
        }
    }

    // A Cloud Director vApp source is identified by vappId, with optional per-VM disk exclusions
    // keyed by VM.
    @ApiModel(description = "Represents information related to a replicated source VMware Cloud Director vApp.")
    public static class VcloudSourceVapp extends ReplicationSource {

        @ApiModelProperty(value = "${replicationSource.vappId.description}",
                example = "${replicationSource.vappId.example}")
        public final String vappId;
        
        @ApiModelProperty(value = "${replicationSource.vmExcludedDisks.description}",
					      example = "${replicationSource.vmExcludedDisks.example}")
        @Since("3.5")
        public final Map<String, List<Integer>> vmExcludedDisks;

        /**
         * @param site site
         * @param vappId vcd vApp id
         * @param vmExcludedDisks optional map of excluded disks per vm
         */
        @JsonCreator
        public VcloudSourceVapp(@JsonProperty(value = "site") String site,
                                @JsonProperty(value = "vappId") String vappId,
                                @JsonProperty("vmExcludedDisks") Map<String, List<Integer>> vmExcludedDisks) {
            super(site);
            this.vappId = vappId;
            // No default is substituted here, unlike the vCenter vApp's startup map, so an omitted
            // vmExcludedDisks stays null.
            this.vmExcludedDisks = vmExcludedDisks;
        }

        @Override
        public String toString() {
            return "VcloudSourceVapp{" +
                    "site='" + site + '\'' +
                    ", vappId='" + vappId + '\'' +
                    ", vmExcludedDisks=" + vmExcludedDisks +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            VcloudSourceVapp that = (VcloudSourceVapp) o;
            return Objects.equals(vappId, that.vappId) && Objects.equals(vmExcludedDisks, that.vmExcludedDisks);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), vappId, vmExcludedDisks);
        }
    }

    // The template variant has only site and vappTemplateId, and both decide equality and hashing.
    @Since("4.3")
    @ApiModel(description = "Represents information related to a replicated source VMware Cloud Director template vApp.")
    public static class VcloudSourceVappTemplate extends ReplicationSource {

        @ApiModelProperty(
                value = "The identifier of the template vApp.",
                example = "val1"

        )
        public final String vappTemplateId;

        /**
         * Constructor
         *
         * @param site           site
         * @param vappTemplateId vcd template vApp id
         */
        @JsonCreator
        public VcloudSourceVappTemplate(@JsonProperty("site") String site,
                                        @JsonProperty("vappTemplateId") String vappTemplateId) {
            super(site);
            this.vappTemplateId = vappTemplateId;
        }

        @Override
        public String toString() {
            return "VcloudSourceVappTemplate{" +
                    "site='" + site + '\'' +
                    ", vappTemplateId='" + vappTemplateId + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            VcloudSourceVappTemplate that = (VcloudSourceVappTemplate) o;
            // The parent has already checked class and site, so only the template ID is left to
            // compare.
            return Objects.equals(vappTemplateId, that.vappTemplateId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), vappTemplateId);
        }
    }
}
