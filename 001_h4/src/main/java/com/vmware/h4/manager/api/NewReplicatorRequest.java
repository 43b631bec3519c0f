/*
 * Carries the owner, site, optional description, connection details and replicator UUID. Jackson
 * uses the annotated constructor, while the Optional overload lets Java callers pass absent
 * values, which become null fields. sanitize builds a copy whose details come from
 * RemoteReplicatorDetails.sanitize. toString likewise prints sanitized details, so it never prints
 * the raw details object. equals and hashCode use all five fields, and details are compared
 * unsanitized.
 */
package com.vmware.h4.manager.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.validation.constraints.NotNull;

/**
 * Request payload to initiate phase one of the manager-to-replicator pairing.
 */
@Api("${new.replicator.request.example}")
@ApiModel(description = "Request payload to initiate phase one of the manager-to-replicator pairing.")
public class NewReplicatorRequest {

    /**
     * The '*' and 'org@site' forms are described only in the Swagger text; owner is stored as
     * given, with no parsing or checking here.
     */
    @ApiModelProperty(value = "This field indicates the owner of the Replicator instance. vSphere DR and Migration sites " +
            "use multi-tenant Replicator instances. To denote a multi-tenant Replicator instance, for the owner pass " +
            "'*'. Cloud Director sites use dedicated Replicator instances. For dedicated Replicator instances, for " +
            "the owner pass the name of the Cloud Director organization, followed by '@' then followed by the name of " +
            "the cloud site in VMware Cloud Director Availability, for example, 'myCloudDirectorOrg@myvcdasite'.",
            example = "*")
    @NotNull
    public final String owner;

    @ApiModelProperty(value = "Site in which the replicator lives.", example = "site1")
    @NotNull
    public final String site;

    @ApiModelProperty(value = "Description for the Replicator.", example = "Some description.")
    public final String description;

    @ApiModelProperty(value = "Connection details of the Replicator.")
    public final RemoteReplicatorDetails details;

    @ApiModelProperty(value = "The UUID of the Replicator instance.", example = "3c7b13d7-661d-4ca7-a630-e6866bddfc8a")
    public final UUID replicatorId;

    /**
     * Jackson binds by property name. In Java, replicatorId comes first even though its field is
     * declared last, so direct callers must follow this order.
     */
    @JsonCreator
    public NewReplicatorRequest(
            @JsonProperty("replicatorId") UUID replicatorId,
            @JsonProperty("owner") String owner,
            @JsonProperty("site") String site,
            @JsonProperty("description") String description,
            @JsonProperty("details") RemoteReplicatorDetails details) {
        this.owner = owner;
        this.site = site;
        this.description = description;
        this.details = details;
        this.replicatorId = replicatorId;
    }

    /**
     * Each Optional must itself be non-null, because orElse is called on it directly; passing null
     * instead of Optional.empty() throws NullPointerException.
     */
    public NewReplicatorRequest(
            Optional<UUID> replicatorId,
            String owner,
            String site,
            Optional<String> description,
            Optional<RemoteReplicatorDetails> details) {
        this(replicatorId.orElse(null), owner, site, description.orElse(null), details.orElse(null));
    }

    /**
     * Return a new NewReplicatorRequest instance with sanitized details.
     */
    public NewReplicatorRequest sanitize() {
        // Null details stay null instead of being sanitized, and the other four fields are copied
        // unchanged. For example, with details == null the result equals this object.
        return new NewReplicatorRequest(replicatorId, owner, site, description, details != null ? details.sanitize() : null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets a subclass instance pass, and it rejects null.
        if (!(o instanceof NewReplicatorRequest)) return false;
        NewReplicatorRequest that = (NewReplicatorRequest) o;
        return Objects.equals(owner, that.owner) &&
                Objects.equals(site, that.site) &&
                Objects.equals(description, that.description) &&
                Objects.equals(details, that.details) &&
                Objects.equals(replicatorId, that.replicatorId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, site, description, details, replicatorId);
    }

    @Override
    public String toString() {
        return "NewReplicatorRequest{" +
                "owner='" + owner + '\'' +
                ", site='" + site + '\'' +
                ", description='" + description + '\'' +
                ", details=" + (details != null ? details.sanitize().toString() : null) +
                ", replicatorId=" + replicatorId +
                '}';
    }
}
