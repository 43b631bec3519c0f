/*
 * Immutable request body for adding an autonomous edge. It carries the connection and naming
 * fields of the update spec plus three identifying fields, and Jackson builds it through the
 * annotated constructor from JSON properties of the same names. Each with-method returns a new
 * instance that copies every field and replaces one, so callers can derive variants, such as one
 * with a password filled in, while the original stays unchanged. Equality and hashing combine the
 * parent's fields with the three added ones, and toString never prints the password.
 */
package com.vmware.h4.replicator.api.autoedge;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

import javax.validation.constraints.NotNull;

/**
 * Subclassing lets code that handles an update spec also take an add spec. The inherited
 * with-methods are overridden so that each copy keeps the subtype and its three extra fields.
 */
public class AutonomousEdgeAddSpec extends AutonomousEdgeUpdateSpec {

    @NotNull
    public final UUID managerId;
    @NotNull
    public final UUID vcUuid;
    @NotNull
    public final String moId;

    @JsonCreator
    public AutonomousEdgeAddSpec(@JsonProperty("managerId") UUID managerId,
                                 @JsonProperty("vcUuid") UUID vcUuid,
                                 @JsonProperty("moId") String moId,
                                 @JsonProperty("apiUrl") String apiUrl,
                                 @JsonProperty("thumbprint") String thumbprint,
                                 @JsonProperty("username") String username,
                                 @JsonProperty("password") String password,
                                 @JsonProperty("name") String name,
                                 @JsonProperty("description") String description) {
        // The parent constructor sets the six shared fields, so the argument order here must match
        // its parameter list exactly.
        super(apiUrl, thumbprint, username, password, name, description);
        this.managerId = managerId;
        this.vcUuid = vcUuid;
        this.moId = moId;
    }

    /**
     * Without this override the inherited method would return a plain update spec and silently
     * drop managerId, vcUuid and moId.
     */
    @Override
    public AutonomousEdgeAddSpec withPassword(String password) {
        return new AutonomousEdgeAddSpec(managerId, vcUuid, moId, apiUrl, thumbprint, username, password,
                name, description);
    }

    @Override
    public AutonomousEdgeAddSpec withApiUrl(String apiUrl) {
        return new AutonomousEdgeAddSpec(managerId, vcUuid, moId, apiUrl, thumbprint, username, password,
                name, description);
    }

    @Override
    public AutonomousEdgeAddSpec withThumbprint(String thumbprint) {
        return new AutonomousEdgeAddSpec(managerId, vcUuid, moId, apiUrl, thumbprint, username, password,
                name, description);
    }

    @Override
    public AutonomousEdgeAddSpec withUsername(String username) {
        return new AutonomousEdgeAddSpec(managerId, vcUuid, moId, apiUrl, thumbprint, username, password,
                name, description);
    }

    @Override
    public AutonomousEdgeAddSpec withName(String name) {
        return new AutonomousEdgeAddSpec(managerId, vcUuid, moId, apiUrl, thumbprint, username, password,
                name, description);
    }

    @Override
    public AutonomousEdgeAddSpec withDescription(String description) {
        return new AutonomousEdgeAddSpec(managerId, vcUuid, moId, apiUrl, thumbprint, username, password,
                name, description);
    }

    /**
     * Only the add spec has this field, so there is nothing to override; the other eight fields
     * are copied unchanged.
     */
    public AutonomousEdgeAddSpec withManagerId(UUID managerId) {
        return new AutonomousEdgeAddSpec(managerId, vcUuid, moId, apiUrl, thumbprint, username, password,
                name, description);
    }

    public AutonomousEdgeAddSpec withVcUuid(UUID vcUuid) {
        return new AutonomousEdgeAddSpec(managerId, vcUuid, moId, apiUrl, thumbprint, username, password,
                name, description);
    }

    public AutonomousEdgeAddSpec withMoId(String moId) {
        return new AutonomousEdgeAddSpec(managerId, vcUuid, moId, apiUrl, thumbprint, username, password,
                name, description);
    }

    @Override
    public String toString() {
        // The password is replaced by a fixed marker, so the string can be logged without exposing
        // the secret.
        return "AutonomousEdgeAddSpec{" +
                "managerId=" + managerId +
                ", vcUuid=" + vcUuid +
                ", moId='" + moId + '\'' +
                ", apiUrl='" + apiUrl + '\'' +
                ", thumbprint='" + thumbprint + '\'' +
                ", username='" + username + '\'' +
                ", password='<censored>'" +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes keeps an add spec from equalling an update spec with the same
        // shared fields, which keeps equals symmetric with the parent's own class check.
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals compares the six shared fields; its getClass check passes here because the
        // classes were already matched.
        if (!super.equals(o)) return false;
        AutonomousEdgeAddSpec that = (AutonomousEdgeAddSpec) o;
        return Objects.equals(managerId, that.managerId) &&
                Objects.equals(vcUuid, that.vcUuid) &&
                Objects.equals(moId, that.moId);
    }

    @Override
    public int hashCode() {
        // Folding in the parent hash keeps hashCode consistent with equals, which also compares
        // the inherited fields.
        return Objects.hash(super.hashCode(), managerId, vcUuid, moId);
    }
}
