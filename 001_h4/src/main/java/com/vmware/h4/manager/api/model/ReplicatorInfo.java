/*
 * Describes one Replicator service instance as the Manager sees it, read and written as JSON by
 * Jackson and documented through Swagger annotations. All fields are final. Each with-method
 * returns a new instance through the full twelve-argument constructor, replacing only the named
 * fields and copying the rest, so an update gives a new object instead of changing this one.
 * equals and hashCode cover the same twelve fields, so instances behave by value as map keys or
 * set members.
 */
package com.vmware.h4.manager.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.peer.PeerState;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * Information related to the Replicator service instance that the Manager service is aware of.
 */
@Api(value = "${replicator.info.example}")
@ApiModel(description = "Represents information related to a Replicator service instance.")
public class ReplicatorInfo {

    /**
     * withInstanceId is the only with-method that replaces this value.
     */
    @ApiModelProperty(
        value = "Unique identifier of this Replicator Service instance (instance UUID). Note: Before the Replicator " +
            "Service is completely registered, this UUID might be null.",
        example = "9664de13-6150-4315-9f59-2d85eb4c302f")
    public final UUID id;

    /**
     * isShared compares this against "*". Any other value, null included, marks the instance as
     * not shared.
     */
    @ApiModelProperty(value = "Owner of this Replicator Service instance.", example = "tenant1")
    public final String owner;

    /**
     * No method in this class reads site apart from equals, hashCode and toString.
     */
    @ApiModelProperty(
        value = "Site identifier. Not interpreted by the Manager Service. Can be used for filtering or for " +
            "automatic selection of a Replicator Service instance.",
        example = "on-prem-dc1")
    public final String site;

    @ApiModelProperty(
        value = "User-supplied description of this Replicator Service instance.",
        example = "on-prem replicator 1")
    public final String description;

    @ApiModelProperty(
        value = "The URL of the REST API of the Replicator Service. Guaranteed to be populated only for completely" +
            " registered Replicator Service instances. WARNING: This URL changes once L4 tunneling is in place!",
        example = "https://replicator1:8043")
    public final String apiUrl;

    @ApiModelProperty(
        value = "The Replicator Service certificate that is used for trusting both incoming and outgoing connections."
            + " Guaranteed to be populated only for completely registered Replicator Service instances. ",
        example = "SHA-256:0D:80:21:91:C7:DC:94:BC:9D:E8:A7:04:0F:6B:F1:09:5C:AA:97:C8:4A:72:E5:CF:5E:8F:84:A7:B9:CC:8C:85")
    public final String certThumbprint;

    @ApiModelProperty(
        value = "A cookie that the Replicator Service instance can use to register or re-register with this Manager " +
            "Service. Note: Registration cookies can only be used once.",
        example = "lBvDMttZLLnWVZwC+85ufqiNt4M=")
    public final String pairingCookie;

    @ApiModelProperty(value = "Replicator State", example = "{\"incomingCommError\" : null,"
        + "\"outgoingCommError\" : null}")
    public final PeerState state;

    /**
     * This field is primitive, so JSON that lacks isInMaintenanceMode yields false under Jackson's
     * default settings instead of null.
     */
    @ApiModelProperty(
        value = "Whether this Replicator Service instance is temporarily out of service due to being placed in " +
            "maintenance mode.",
        example = "false")
    public final boolean isInMaintenanceMode;

    /**
     * Like the other reference fields, this is null when the JSON omits it.
     */
    @Since("3.5")
    @ApiModelProperty(value = "The API version used to communicate to this Replicator Service.", example = "4.5")
    public final String apiVersion;

    @Since("4.3")
    @ApiModelProperty(
        value = "The data address that is used to communicate to this Replicator Service instance.",
        example = "lwd://localhost:44045")
    public final String dataAddress;

    /**
     * Stored as opaque text; nothing here parses or compares version numbers.
     */
    @Since("4.4")
    @ApiModelProperty(
            value = "The complete build number identifier of the Replicator Service.",
            example = "4.5.0.5801221-9aeebc925e")
    public final String buildVersion;

    /**
     * Ctor.
     *
     * @param id
     *     unique identifier of the Replicator Service (instance UUID)
     * @param owner
     *     Owner of this Replicator meant for multi-tentant use.
     *     "*" means shared among all tenants.
     * @param site
     *     Site identifier. Not interprepted by the Manager Service. Can be used
     *     for filtering or for automatic selection of the replicator service
     * @param description
     *     User-supplied description of Replicator Service
     * @param apiUrl
     *     The URL of the REST API of the Replicator Service
     * @param certThumbprint
     *     The Replicator Service certificate that will be used for trusting both incoming and outgoing connection
     * @param pairingCookie
     *     A cookie that the Replicator Service can use to register with the Manager Service
     * @param state
     *     State
     * @param isInMaintenenaceMode
     *     isInMaintenenaceMode
     * @param apiVersion
     *     the API version of the REST API that is being used to communicate with this replicator service
     * @param dataAddress
     *     The data address that is being used to communicate with this replicator service
     * @param buildVersion
     *     The complete build number identifier of the Replicator Service.
     */
    @JsonCreator
    public ReplicatorInfo(
        @JsonProperty("id") UUID id,
        @JsonProperty("owner") String owner,
        @JsonProperty("site") String site,
        @JsonProperty("description") String description,
        @JsonProperty("apiUrl") String apiUrl,
        @JsonProperty("certThumbprint") String certThumbprint,
        @JsonProperty("pairingCookie") String pairingCookie,
        @JsonProperty("state") PeerState state,
        @JsonProperty("isInMaintenanceMode") boolean isInMaintenenaceMode,
        @JsonProperty("apiVersion") String apiVersion,
        @JsonProperty("dataAddress") String dataAddress,
        @JsonProperty("buildVersion") String buildVersion) {
        // Every reference argument is stored as given, with no null checks, so a caller of a
        // with-method can clear a field by passing null.
        this.id = id;
        this.owner = owner;
        this.site = site;
        this.description = description;
        this.apiUrl = apiUrl;
        this.certThumbprint = certThumbprint;
        this.pairingCookie = pairingCookie;
        this.state = state;
        this.isInMaintenanceMode = isInMaintenenaceMode;
        this.apiVersion = apiVersion;
        this.dataAddress = dataAddress;
        this.buildVersion = buildVersion;
    }

    /**
     * Replaces apiUrl and certThumbprint together in one new instance. The other ten fields are
     * copied from this one.
     */
    public ReplicatorInfo withApi(String apiUrl, String certThumbprint) {
        return new ReplicatorInfo(this.id, owner, site, description, apiUrl, certThumbprint, this.pairingCookie,
                this.state, this.isInMaintenanceMode, this.apiVersion, this.dataAddress, this.buildVersion);
    }

    /**
     * Returns a copy that differs only in the pairing cookie. This instance keeps its old cookie.
     */
    public ReplicatorInfo withPairingCookie(String pairingCookie) {
        return new ReplicatorInfo(this.id, owner, site, description, this.apiUrl, this.certThumbprint, pairingCookie,
                this.state, this.isInMaintenanceMode, this.apiVersion, this.dataAddress, this.buildVersion);
    }

    /**
     * Copies everything except state, so a state change produces a new snapshot instead of
     * altering one that others may hold.
     */
    public ReplicatorInfo withState(PeerState newState) {
        return new ReplicatorInfo(this.id, owner, site, description, this.apiUrl, this.certThumbprint, this.pairingCookie,
                newState, this.isInMaintenanceMode, this.apiVersion, this.dataAddress, this.buildVersion);
    }

    /**
     * Replaces id, which every other with-method keeps fixed.
     */
    public ReplicatorInfo withInstanceId(UUID instanceId) {
        return new ReplicatorInfo(instanceId, owner, site, description, this.apiUrl, this.certThumbprint, this.pairingCookie,
                this.state, this.isInMaintenanceMode, this.apiVersion, this.dataAddress, this.buildVersion);
    }

    /**
     * Copies everything except the maintenance flag.
     */
    public ReplicatorInfo withMaintenanceMode(boolean isInMaintenenaceMode) {
        return new ReplicatorInfo(this.id, owner, site, description, this.apiUrl, this.certThumbprint, this.pairingCookie,
                this.state, isInMaintenenaceMode, this.apiVersion, this.dataAddress, this.buildVersion);
    }

    @JsonIgnore
    public boolean isShared() {
        // Calling equals on the literal stops a null owner from throwing; it simply yields false.
        // Only the exact string "*" counts, so " * " does not.
        return "*".equals(owner);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof and compares all twelve fields: the primitive flag with ==, and the rest
        // with Objects.equals, which accepts nulls.
        if (!(o instanceof ReplicatorInfo)) return false;
        ReplicatorInfo that = (ReplicatorInfo) o;
        return isInMaintenanceMode == that.isInMaintenanceMode &&
            Objects.equals(id, that.id) &&
            Objects.equals(owner, that.owner) &&
            Objects.equals(site, that.site) &&
            Objects.equals(description, that.description) &&
            Objects.equals(apiUrl, that.apiUrl) &&
            Objects.equals(certThumbprint, that.certThumbprint) &&
            Objects.equals(pairingCookie, that.pairingCookie) &&
            Objects.equals(state, that.state) &&
            Objects.equals(apiVersion, that.apiVersion) &&
            Objects.equals(dataAddress, that.dataAddress) && 
            Objects.equals(buildVersion, that.buildVersion);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, so equal instances always hash
        // alike.
        return Objects.hash(id, owner, site, description, apiUrl, certThumbprint, pairingCookie, state,
            isInMaintenanceMode, apiVersion, dataAddress, buildVersion);
    }

    @Override
    public String toString() {
        // Lists every field in declaration order with string values in single quotes. A null
        // string prints as 'null'.
        return "ReplicatorInfo{" +
                "id=" + id +
                ", owner='" + owner + '\'' +
                ", site='" + site + '\'' +
                ", description='" + description + '\'' +
                ", apiUrl='" + apiUrl + '\'' +
                ", certThumbprint='" + certThumbprint + '\'' +
                ", pairingCookie='" + pairingCookie + '\'' +
                ", state=" + state +
                ", isInMaintenanceMode=" + isInMaintenanceMode +
                ", apiVersion='" + apiVersion + '\'' +
                ", dataAddress='" + dataAddress + '\'' +
                ", buildVersion='" + buildVersion + '\'' +
                '}';
    }
}
