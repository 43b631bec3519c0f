/*
 * Models where a replication lands, as a polymorphic JSON type chosen by a "type" property. There
 * are two branches. VcDestination covers on-premises sites, and its subtypes add either one seed
 * VM or a list of seed VMs. VcloudDestination covers cloud sites: it carries a virtual datacenter,
 * an optional storage profile and optional placement and sizing policies, and its subtypes add a
 * seed VM id or a seed vApp id. Callers test the runtime class with the is-methods, cast with the
 * as-methods and read the site through getSite whatever the subtype.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.manager.api.replication.SeedVm;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;

/**
 * Represents information about a destination of a replication.
 */
@Api("${replication.dst.example}")
@ApiModel(description = "Represents information a replication destination.")
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({
        // Maps each type name to a class: "vc", "vcVm" and "vcVapp" select the on-premises
        // classes, while "vcloud", "vm" and "vapp" select the cloud ones. For example, JSON
        // carrying type "vm" is built as a VcloudVmDestination. Changing a name here changes which
        // JSON is accepted.
        @JsonSubTypes.Type(value = ReplicationDestination.VcDestination.class, name = "vc"),
        @JsonSubTypes.Type(value = ReplicationDestination.VcVmDestination.class, name = "vcVm"),
        @JsonSubTypes.Type(value = ReplicationDestination.VcVappDestination.class, name = "vcVapp"),
        @JsonSubTypes.Type(value = ReplicationDestination.VcloudDestination.class, name = "vcloud"),
        @JsonSubTypes.Type(value = ReplicationDestination.VcloudVmDestination.class, name = "vm"),
        @JsonSubTypes.Type(value = ReplicationDestination.VcloudVappDestination.class, name = "vapp")
})
public abstract class ReplicationDestination {

    // Uses instanceof, so it is also true for VcVmDestination and VcVappDestination, which extend
    // VcDestination. Callers that need the exact kind must check the more specific methods first.
    // @JsonIgnore keeps this and the other is-methods out of Jackson's property detection.
    @JsonIgnore
    public boolean isVcDestination() {
        return this instanceof VcDestination;
    }

    @JsonIgnore
    public boolean isVcVmDestination() {
        return this instanceof VcVmDestination;
    }

    @JsonIgnore
    public boolean isVcVappDestination() {
        return this instanceof VcVappDestination;
    }

    // Both branch classes implement this by returning their own site field, and the subtypes
    // inherit that, so every concrete destination can answer.
    @JsonIgnore
    public abstract String getSite();

    // Plain cast: it throws ClassCastException unless the object is a VcVmDestination, so check
    // isVcVmDestination first. Every as-method follows the same rule for its own type.
    public VcVmDestination asVcVm() {
        return (VcVmDestination) this;
    }

    public VcVappDestination asVcVapp() {
        return (VcVappDestination) this;
    }

    // Succeeds for VcVmDestination and VcVappDestination as well, since both extend VcDestination.
    public VcDestination asVc() {
        return (VcDestination) this;
    }

    // Also true for the cloud VM and vApp subtypes, because both extend VcloudDestination.
    @JsonIgnore
    public boolean isVcloudDestination() {
        return this instanceof VcloudDestination;
    }

    public VcloudDestination asVcloud() {
        return (VcloudDestination) this;
    }

    @JsonIgnore
    public boolean isVcloudVmDestination() {
        return this instanceof VcloudVmDestination;
    }

    public VcloudVmDestination asVm() {
        return (VcloudVmDestination) this;
    }

    @JsonIgnore
    public boolean isVcloudVappDestination() {
        return this instanceof VcloudVappDestination;
    }

    public VcloudVappDestination asVapp() {
        return (VcloudVappDestination) this;
    }

    // Carries only the site. The seed-based on-premises subtypes reuse it through super, so they
    // share its getSite.
    @ApiModel(description = "Represents information a replication to a on-premises destination.")
    public static class VcDestination extends ReplicationDestination {

        @ApiModelProperty(value = "VMware Cloud Director site short name.", example = "site2")
        @NotNull
        public final String site;

        @JsonCreator
        public VcDestination(@JsonProperty("site") String site) {
            this.site = site;
        }

        @Override
        public String getSite() {
            return site;
        }
    }

    @Since("3.5")
    @ApiModel(description = "Represents information a VM replication to a on-premises destination.")
    public static class VcVmDestination extends VcDestination {

        @ApiModelProperty("Destination VM to be used as offline copy.")
        @NotNull
        public final SeedVm seedVm;

        /**
         * Passes site up to VcDestination, so getSite and isVcDestination behave the same for this
         * subtype.
         */
        @JsonCreator
        public VcVmDestination(@JsonProperty("site") String site, @JsonProperty("seedVm") SeedVm seedVm) {
            super(site);
            this.seedVm = seedVm;
        }

        @Override
        public String toString() {
            return "VcVmDestination{" +
                    "site='" + site + '\'' +
                    ", seedVm=" + seedVm +
                    '}';
        }

    }

    @Since("3.5")
    @ApiModel(description = "Represents information a vApp replication to a on-premises destination.")
    public static class VcVappDestination extends VcDestination {

        @ApiModelProperty("List of VMs to use as offline copy. Note: the VMs will be deleted, and only their disks will be used as seed.")
        @NotNull
        public final List<SeedVm> seedVms;

        /**
         * Keeps the given list reference itself, so later changes to that list show through
         * seedVms.
         */
        @JsonCreator
        public VcVappDestination(@JsonProperty("site") String site, @JsonProperty("seedVms") List<SeedVm> seedVms) {
            super(site);
            this.seedVms = seedVms;
        }

        @Override
        public String toString() {
            return "VcVappDestination{" +
                    "site='" + site + '\'' +
                    ", seedVms=" + seedVms +
                    '}';
        }
    }

    // Base class for cloud destinations. The VM and vApp subtypes keep all of its fields and add a
    // seed id.
    @ApiModel(description = "Represents information a replication to a VMware Cloud Director destination.")
    public static class VcloudDestination extends ReplicationDestination {

        @ApiModelProperty(value = "VMware Cloud Director site short name", example = "site2")
        @NotNull
        public final String site;

        @ApiModelProperty(value = "VirtualDataCenter within VMware Cloud Director on destination side", example = "d6977f40-4d90-46b2-a34e-5077e8648eda")
        @NotNull
        public final UUID vdc;

        /**
         * Null when omitted; this class applies no default.
         */
        @ApiModelProperty(value = "Optional storage profile to use to determine placement of replicated files", example = "*")
        public final String storageProfile;

        @ApiModelProperty(value = "Optional Organization vDC compute placement policy to apply to the recovery VM.", example = "18ef881b-6a49-4268-b306-65491f1f2146")
        @Since("4.3")
        public final UUID placementPolicy;

        @ApiModelProperty(value = "Optional Organization vDC compute sizing policy to apply to the recovery VM.", example = "7384329a-907c-42fc-8dc9-35de4e81f203")
        @Since("4.5")
        public final UUID sizingPolicy;

        /**
         * Only a plain VcloudDestination can carry these settings, because the VM and vApp
         * subtypes always pass null for them.
         */
        @ApiModelProperty(hidden = true)
        @Since("4.7")
        public final Map<String, StorageProfileSettings> storageProfileSettings;

        /**
         * Stores every argument as given. storageProfile, placementPolicy, sizingPolicy and
         * storageProfileSettings stay null when they are absent from the JSON.
         */
        @JsonCreator
        public VcloudDestination(@JsonProperty("site") String site,
                                 @JsonProperty("vdc") UUID vdc,
                                 @JsonProperty("storageProfile") String storageProfile,
                                 @JsonProperty("placementPolicy") UUID placementPolicy,
                                 @JsonProperty("sizingPolicy") UUID sizingPolicy,
                                 @JsonProperty("storageProfileSettings") Map<String, StorageProfileSettings> storageProfileSettings) {
            this.site = site;
            this.vdc = vdc;
            this.storageProfile = storageProfile;
            this.placementPolicy = placementPolicy;
            this.sizingPolicy = sizingPolicy;
            this.storageProfileSettings = storageProfileSettings;
        }

        @Override
        public String toString() {
            return "VcloudDestination{" +
                    "site='" + site + '\'' +
                    ", vdc=" + vdc +
                    ", storageProfile='" + storageProfile + '\'' +
                    ", placementPolicy='" + placementPolicy + '\'' +
                    ", sizingPolicy='" + sizingPolicy + '\'' +
                    ", storageProfileSettings='" + storageProfileSettings + '\'' +
                    '}';
        }

        @Override
        public String getSite() {
            return site;
        }
    }

    @ApiModel(description = "Represents information a VM replication to a VMware Cloud Director destination.")
    public static class VcloudVmDestination extends VcloudDestination {

        @ApiModelProperty(value = "Destination VM ID in VMware Cloud Director, to be used as offline copy. " +
                "Note: the seed VM will get deleted from VMware Cloud Director and only its disks will be used to replicate " +
                "the source VM there. All Disks of the source VM should match the ones in the seed VM in order to succeed",
                example = "107102e0-e03b-404e-8e17-0688c657a74b")
        @NotNull
        public final String seedVmId;

        /**
         * Forwards the shared fields to VcloudDestination with storageProfileSettings fixed to
         * null, then stores seedVmId, so a VM destination never carries per-profile settings.
         */
        @JsonCreator
        public VcloudVmDestination(@JsonProperty("site") String site,
                                   @JsonProperty("vdc") UUID vdc,
                                   @JsonProperty("storageProfile") String storageProfile,
                                   @JsonProperty("placementPolicy") UUID placementPolicy,
                                   @JsonProperty("sizingPolicy") UUID sizingPolicy,
                                   @JsonProperty("seedVmId") String seedVmId) {
            super(site, vdc, storageProfile, placementPolicy, sizingPolicy, null);
            this.seedVmId = seedVmId;
        }

        /**
         * Prints the shared fields plus seedVmId, and leaves out storageProfileSettings, which is
         * always null for this subtype.
         */
        @Override
        public String toString() {
            return "VcloudVmDestination{" +
                    "site='" + site + '\'' +
                    ", vdc=" + vdc +
                    ", storageProfile='" + storageProfile + '\'' +
                    ", placementPolicy='" + placementPolicy + '\'' +
                    ", sizingPolicy='" + sizingPolicy + '\'' +
                    ", seedVmId='" + seedVmId + '\'' +
                    '}';
        }
    }

    @ApiModel(description = "Represents information a vApp replication to a VMware Cloud Director destination.")
    public static class VcloudVappDestination extends VcloudDestination {

        @ApiModelProperty(value = "Destination vApp ID in VMware Cloud Director, to be used as offline copy. " +
                "Note: the seed vApp will get deleted from VMware Cloud Director and only its VMs' disks will be used to replicate " +
                "the source VMs there. All Disks of the source VM should match the ones in the seed VM in order to succeed",
                example = "107102e0-e03b-404e-8e17-0688c657a74b")
        @NotNull
        public final String seedVappId;

        /**
         * Same forwarding as the VM subtype, with storageProfileSettings fixed to null, followed
         * by storing seedVappId.
         */
        @JsonCreator
        public VcloudVappDestination(@JsonProperty("site") String site,
                                     @JsonProperty("vdc") UUID vdc,
                                     @JsonProperty("storageProfile") String storageProfile,
                                     @JsonProperty("placementPolicy") UUID placementPolicy,
                                     @JsonProperty("sizingPolicy") UUID sizingPolicy,
                                     @JsonProperty("seedVappId") String seedVappId) {
            super(site, vdc, storageProfile, placementPolicy, sizingPolicy, null);
            this.seedVappId = seedVappId;
        }

        /**
         * Prints the shared fields plus seedVappId; storageProfileSettings is omitted because it
         * is always null here.
         */
        @Override
        public String toString() {
            return "VcloudVappDestination{" +
                    "site='" + site + '\'' +
                    ", vdc=" + vdc +
                    ", storageProfile='" + storageProfile + '\'' +
                    ", placementPolicy='" + placementPolicy + '\'' +
                    ", sizingPolicy='" + sizingPolicy + '\'' +
                    ", seedVappId='" + seedVappId + '\'' +
                    '}';
        }
    }

}
