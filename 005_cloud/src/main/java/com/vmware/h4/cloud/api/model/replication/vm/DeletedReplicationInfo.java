/*
 * Immutable record of a VM replication that has been deleted, exchanged as JSON. Jackson builds it
 * through the annotated constructor, which copies each named JSON property into a public final
 * field; with default Jackson visibility those same public fields are what gets written back out,
 * so the constructor's property names and the field names must stay in step. The Swagger
 * annotations describe the model for generated API docs and play no part in JSON handling. equals,
 * hashCode and toString each cover all thirty fields, so a new field has to be added to the
 * constructor and to all three methods.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * All fields are final and hold only strings, UUIDs, longs and booleans, so an instance cannot
 * change once built and can be shared between threads or used as a map key.
 */
public class DeletedReplicationInfo {

    @ApiModelProperty(
            value = "Id of the deleted VM replication",
            example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3")
    public final String id;
    @ApiModelProperty(
            value = "The user that owned the replication",
            example = "org1@site1")
    public final String owner;
    /**
     * startedAt and deletedAt are stored exactly as received: nothing checks that deletedAt is not
     * earlier than startedAt, and because they are primitive longs, a JSON body that leaves one
     * out gives 0 under Jackson's default settings rather than null.
     */
    @ApiModelProperty(
            value = "The time when the replication was started",
            example = "618094800000")
    public final long startedAt;
    @ApiModelProperty(
            value = "The time when the replication was deleted",
            example = "619094800000")
    public final long deletedAt;
    /**
     * managerReplicationId is held apart from id; the two are compared and hashed independently,
     * and nothing here ties one to the other.
     */
    @ApiModelProperty(
            value = "Id of the deleted H4 replication",
            example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3")
    public final String managerReplicationId;
    @ApiModelProperty(
            value = "Id of the VM. Could be VC VM moref or VMware Cloud Director VM uuid",
            example = "2bfb7696-3aa1-49d3-bb40-d9e97df1baba or vm-1")
    public final String vmId;
    @ApiModelProperty(
            value = "VMware Cloud Director VM name.",
            example = "vm1")
    public final String vmName;
    @ApiModelProperty(
            value = "Source vCenter server instance uuid",
            example = "4e7fa4b1-e8d9-45bd-a91d-852c46b7a0da"
    )
    public final String sourceVimServerUuid;
    @ApiModelProperty(
            value = "Id of the vApp replication that the VM replication was part of",
            example = "107102e0-e03b-404e-8e17-0688c657a74b")
    public final String vappReplicationId;
    @ApiModelProperty(
            value = "Site name of the source site",
            example = "site1")
    public final String sourceSite;
    @ApiModelProperty(
            value = "Source org name",
            example = "org2")
    public final String sourceOrg;
    /**
     * The two VDC ids are the only UUID-typed identifiers here, so Jackson rejects a JSON value
     * for them that is not in UUID form when building the object, whereas the other ids accept any
     * string, e.g. both forms shown for vmId.
     */
    @ApiModelProperty(
            value = "Source vDC UUID",
            example = "f61d60d2-698a-46dc-a266-88df27644956")
    public final UUID sourceVdcId;
    @ApiModelProperty(
            value = "Source VDC name",
            example = "Virtual DC 1")
    public final String sourceVdcName;
    /**
     * The JSON property is spelled vAppId, with a capital A, while the neighbouring name property
     * is vappName; the creator binds by these exact strings, so normalising the casing would
     * change which JSON key is read.
     */
    @ApiModelProperty(
            value = "Source vApp id (could be VMware Cloud Director vApp id or protection group's id)",
            example = "d6977f40-4d90-46b2-a34e-5077e8648eda")
    public final String vAppId;
    @ApiModelProperty(
            value = "Source vApp name (could be VMware Cloud Director vApp name or protection group's name)",
            example = "vApp1")
    public final String vappName;
    @ApiModelProperty(
            value = "Storage profile for the replicated data",
            example = "5ee9224f-305d-46f6-865f-b605e70acef8"
    )
    public final String storageProfile;
    @ApiModelProperty(
            value = "VMware Cloud Director vCenter object uuid for the destination vCenter",
            example = "d358c030-255b-43e8-89d7-e509cee48348")
    public final String vimServer;
    @ApiModelProperty(
            value = "Destination vCenter server instance uuid",
            example = "cc2c96d0-c2d3-4994-8d65-62fcb00f1770"
    )
    public final String vimServerUuid;
    @ApiModelProperty(
            value = " Replica files location (VMware Cloud Director datastore object uuid for C2C, V2C)",
            example = "f61d60d2-698a-46dc-a266-88df27644956")
    public final String datastore;
    @ApiModelProperty(
            value = "Replica files location (vCenter datastore mo-ref)",
            example = "datastore-28")
    public final String datastoreMoref;
    @ApiModelProperty(
            value = "Site name of the destination site",
            example = "site2")
    public final String destinationSite;
    @ApiModelProperty(
            value = "VMware Cloud Director org owning the replication on the destination site",
            example = "org2")
    public final String destinationOrg;
    @ApiModelProperty(
            value = "Destination VDC uuid",
            example = "9664de13-6150-4315-9f59-2d85eb4c302f")
    public final UUID destinationVdcId;
    @ApiModelProperty(
            value = "Destination VDC name",
            example = "Virtual DC 2")
    public final String destinationVdcName;
    @ApiModelProperty(
            value = "Replication recovery state when it was deleted",
            example = "COMPLETE")
    public final String recoveryState;
    /**
     * The four flags are primitive booleans, so none of them can be null: a JSON body that omits
     * one yields false under Jackson's default settings, which cannot be told apart from an
     * explicit false.
     */
    @ApiModelProperty(
            value = "If true the VM replication was a migration, otherwise it was a protection",
            example = "true")
    public final boolean isMigration;
    @ApiModelProperty(
            value = "Indicates whether the replication is a result of a reverse operation",
            example = "false")
    public final boolean isReversed;
    @ApiModelProperty(
            value = "Indicates whether the replication source was Vcenter",
            example = "false")
    public final boolean isFromVcenter;
    @ApiModelProperty(
            value = "Indicates whether the replication destination was Vcenter",
            example = "false"
    )
    public final boolean isToVcenter;
    /**
     * hidden = true only keeps rtVmId out of the generated API description; Jackson ignores
     * Swagger annotations, so the field is still read from and written to JSON.
     */
    @ApiModelProperty(hidden = true,
            value = "The RT VM id",
            example = "4cf0213a-8a94-4c69-94c7-15cadc659c1b"
    )
    public final String rtVmId;

    @JsonCreator
    public DeletedReplicationInfo(
            @JsonProperty("id") String id,
            @JsonProperty("owner") String owner,
            @JsonProperty("startedAt") long startedAt,
            @JsonProperty("deletedAt") long deletedAt,
            @JsonProperty("managerReplicationId") String managerReplicationId,
            @JsonProperty("vmId") String vmId,
            @JsonProperty("vmName") String vmName,
            @JsonProperty("sourceVimServerUuid") String sourceVimServerUuid,
            @JsonProperty("vappReplicationId") String vappReplicationId,
            @JsonProperty("sourceSite") String sourceSite,
            @JsonProperty("sourceOrg") String sourceOrg,
            @JsonProperty("sourceVdcId") UUID sourceVdcId,
            @JsonProperty("sourceVdcName") String sourceVdcName,
            @JsonProperty("vAppId") String vAppId,
            @JsonProperty("vappName") String vappName,
            @JsonProperty("storageProfile") String storageProfile,
            @JsonProperty("vimServer") String vimServer,
            @JsonProperty("vimServerUuid") String vimServerUuid,
            @JsonProperty("datastore") String datastore,
            @JsonProperty("datastoreMoref") String datastoreMoref,
            @JsonProperty("destinationSite") String destinationSite,
            @JsonProperty("destinationOrg") String destinationOrg,
            @JsonProperty("destinationVdcId") UUID destinationVdcId,
            @JsonProperty("destinationVdcName") String destinationVdcName,
            @JsonProperty("recoveryState") String recoveryState,
            @JsonProperty("isMigration") boolean isMigration,
            @JsonProperty("isReversed") boolean isReversed,
            @JsonProperty("isFromVcenter") boolean isFromVcenter,
            @JsonProperty("isToVcenter") boolean isToVcenter,
            @JsonProperty("rtVmId") String rtVmId
    ) {
        this.id = id;
        this.owner = owner;
        this.startedAt = startedAt;
        this.deletedAt = deletedAt;
        this.managerReplicationId = managerReplicationId;
        this.vmId = vmId;
        this.vmName = vmName;
        this.sourceVimServerUuid = sourceVimServerUuid;
        this.vappReplicationId = vappReplicationId;
        this.sourceSite = sourceSite;
        this.sourceOrg = sourceOrg;
        this.sourceVdcId = sourceVdcId;
        this.sourceVdcName = sourceVdcName;
        this.vAppId = vAppId;
        this.vappName = vappName;
        this.storageProfile = storageProfile;
        this.vimServer = vimServer;
        this.vimServerUuid = vimServerUuid;
        this.datastore = datastore;
        this.datastoreMoref = datastoreMoref;
        this.destinationSite = destinationSite;
        this.destinationOrg = destinationOrg;
        this.destinationVdcId = destinationVdcId;
        this.destinationVdcName = destinationVdcName;
        this.recoveryState = recoveryState;
        this.isMigration = isMigration;
        this.isReversed = isReversed;
        this.isFromVcenter = isFromVcenter;
        this.isToVcenter = isToVcenter;
        this.rtVmId = rtVmId;
    }

    /**
     * getClass() rather than instanceof means a subclass instance never equals a
     * DeletedReplicationInfo, which keeps the check symmetric. The primitive fields are compared
     * first with ==, and Objects.equals treats two nulls as equal, so two records that both lack
     * rtVmId still match on that field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeletedReplicationInfo that = (DeletedReplicationInfo) o;
        return startedAt == that.startedAt &&
                deletedAt == that.deletedAt &&
                isMigration == that.isMigration &&
                isReversed == that.isReversed &&
                isFromVcenter == that.isFromVcenter &&
                isToVcenter == that.isToVcenter &&
                Objects.equals(id, that.id) &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(managerReplicationId, that.managerReplicationId) &&
                Objects.equals(vmId, that.vmId) &&
                Objects.equals(vmName, that.vmName) &&
                Objects.equals(sourceVimServerUuid, that.sourceVimServerUuid) &&
                Objects.equals(vappReplicationId, that.vappReplicationId) &&
                Objects.equals(sourceSite, that.sourceSite) &&
                Objects.equals(sourceOrg, that.sourceOrg) &&
                Objects.equals(sourceVdcId, that.sourceVdcId) &&
                Objects.equals(sourceVdcName, that.sourceVdcName) &&
                Objects.equals(vAppId, that.vAppId) &&
                Objects.equals(vappName, that.vappName) &&
                Objects.equals(storageProfile, that.storageProfile) &&
                Objects.equals(vimServer, that.vimServer) &&
                Objects.equals(vimServerUuid, that.vimServerUuid) &&
                Objects.equals(datastore, that.datastore) &&
                Objects.equals(datastoreMoref, that.datastoreMoref) &&
                Objects.equals(destinationSite, that.destinationSite) &&
                Objects.equals(destinationOrg, that.destinationOrg) &&
                Objects.equals(destinationVdcId, that.destinationVdcId) &&
                Objects.equals(destinationVdcName, that.destinationVdcName) &&
                Objects.equals(recoveryState, that.recoveryState) &&
                Objects.equals(rtVmId, that.rtVmId);
    }

    /**
     * Hashes the same thirty fields that equals compares, so equal records always get equal hash
     * codes; Objects.hash boxes the long and boolean values and allocates a fresh array on each
     * call.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, owner, startedAt, deletedAt, managerReplicationId, vmId,
                vmName, sourceVimServerUuid, vappReplicationId, sourceSite, sourceOrg, sourceVdcId, sourceVdcName,
                vAppId, vappName, storageProfile, vimServer, vimServerUuid, datastore, datastoreMoref, destinationSite,
                destinationOrg, destinationVdcId, destinationVdcName, recoveryState, isMigration, isReversed, isFromVcenter,
                isToVcenter, rtVmId);
    }

    /**
     * String fields are wrapped in single quotes while UUIDs, times and flags are not; a null
     * string therefore prints as owner='null', which looks the same as the four-character text
     * null, and a null UUID prints as sourceVdcId=null.
     */
    @Override
    public String toString() {
        return "DeletedReplicationInfo{" +
                "id='" + id + '\'' +
                ", owner='" + owner + '\'' +
                ", startedAt=" + startedAt +
                ", deletedAt=" + deletedAt +
                ", managerReplicationId='" + managerReplicationId + '\'' +
                ", vmId='" + vmId + '\'' +
                ", vmName='" + vmName + '\'' +
                ", sourceVimServerUuid='" + sourceVimServerUuid + '\'' +
                ", vappReplicationId='" + vappReplicationId + '\'' +
                ", sourceSite='" + sourceSite + '\'' +
                ", sourceOrg='" + sourceOrg + '\'' +
                ", sourceVdcId=" + sourceVdcId +
                ", sourceVdcName='" + sourceVdcName + '\'' +
                ", vAppId='" + vAppId + '\'' +
                ", vappName='" + vappName + '\'' +
                ", storageProfile='" + storageProfile + '\'' +
                ", vimServer='" + vimServer + '\'' +
                ", vimServerUuid='" + vimServerUuid + '\'' +
                ", datastore='" + datastore + '\'' +
                ", datastoreMoref='" + datastoreMoref + '\'' +
                ", destinationSite='" + destinationSite + '\'' +
                ", destinationOrg='" + destinationOrg + '\'' +
                ", destinationVdcId=" + destinationVdcId +
                ", destinationVdcName='" + destinationVdcName + '\'' +
                ", recoveryState='" + recoveryState + '\'' +
                ", isMigration=" + isMigration +
                ", isReversed=" + isReversed +
                ", isFromVcenter=" + isFromVcenter +
                ", isToVcenter=" + isToVcenter +
                ", rtVmId='" + rtVmId + '\'' +
                '}';
    }
}
