/*
 * Immutable read-side record for one autonomous edge. It combines the edge's identifiers, the
 * names resolved for its vCenter and VM, its connection settings and its current state, and
 * Jackson builds it from JSON properties of the same names. sanitize and withState each return a
 * new instance with one field replaced. This lets a stored record be given a fresh state, or be
 * stripped of its password, without touching the original. equals and hashCode cover all thirteen
 * fields, password included, while toString always masks the password.
 */
package com.vmware.h4.replicator.api.autoedge;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.UUID;

@Since("4.2")
public class AutonomousEdgeInfo {

    /**
     * Unlike the add spec, none of these fields carry validation constraints, so any of them may
     * be null when the JSON omits them.
     */
    public final UUID id;
    public final UUID managerId;
    public final UUID vcUuid;
    public final String vcName;
    public final String moId;
    public final String vmName;
    public final String apiUrl;
    public final String thumbprint;
    public final String username;
    /**
     * Holds the real secret until sanitize is called; any output built by hand from these fields
     * will expose it.
     */
    public final String password;
    public final String name;
    public final String description;
    public final AutonomousEdgeState state;

    @JsonCreator
    public AutonomousEdgeInfo(@JsonProperty("id") UUID id,
                              @JsonProperty("managerId") UUID managerId,
                              @JsonProperty("vcUuid") UUID vcUuid,
                              @JsonProperty("vcName") String vcName,
                              @JsonProperty("moId") String moId,
                              @JsonProperty("vmName") String vmName,
                              @JsonProperty("apiUrl") String apiUrl,
                              @JsonProperty("thumbprint") String thumbprint,
                              @JsonProperty("username") String username,
                              @JsonProperty("password") String password,
                              @JsonProperty("name") String name,
                              @JsonProperty("description") String description,
                              @JsonProperty("state") AutonomousEdgeState state) {
        this.id = id;
        this.managerId = managerId;
        this.vcUuid = vcUuid;
        this.vcName = vcName;
        this.moId = moId;
        this.vmName = vmName;
        this.apiUrl = apiUrl;
        this.thumbprint = thumbprint;
        this.username = username;
        this.password = password;
        this.name = name;
        this.description = description;
        this.state = state;
    }

    /**
     * Returns a sanitized copy of itself, i.e. a copy with any sensitive fields censored.
     */
    public AutonomousEdgeInfo sanitize() {
        // Only the password is replaced; every other field, including state, is passed through as
        // the same reference. The result therefore compares unequal to the original unless the
        // original already held the marker.
        return new AutonomousEdgeInfo(id, managerId, vcUuid, vcName, moId, vmName, apiUrl, thumbprint, username,
                "<censored>", name, description, state);
    }

    public AutonomousEdgeInfo withState(AutonomousEdgeState state) {
        // The password is carried over as is, so a sanitized record stays sanitized and an
        // unsanitized one still holds the secret.
        return new AutonomousEdgeInfo(id, managerId, vcUuid, vcName, moId, vmName, apiUrl, thumbprint, username,
                password, name, description, state);
    }

    @Override
    public String toString() {
        // Prints the marker instead of the password even on an unsanitized instance, so logging
        // this object does not reveal the secret.
        return "AutonomousEdgeInfo{" +
                "id=" + id +
                ", managerId=" + managerId +
                ", vcUuid=" + vcUuid +
                ", vcName='" + vcName + '\'' +
                ", moId='" + moId + '\'' +
                ", vmName='" + vmName + '\'' +
                ", apiUrl='" + apiUrl + '\'' +
                ", thumbprint='" + thumbprint + '\'' +
                ", username='" + username + '\'' +
                ", password='<censored>'" +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", state=" + state +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AutonomousEdgeInfo that = (AutonomousEdgeInfo) o;
        // Because password is compared, a sanitized copy is not equal to its source unless the
        // source already held the marker text.
        return Objects.equals(id, that.id) &&
                Objects.equals(managerId, that.managerId) &&
                Objects.equals(vcUuid, that.vcUuid) &&
                Objects.equals(vcName, that.vcName) &&
                Objects.equals(moId, that.moId) &&
                Objects.equals(vmName, that.vmName) &&
                Objects.equals(apiUrl, that.apiUrl) &&
                Objects.equals(thumbprint, that.thumbprint) &&
                Objects.equals(username, that.username) &&
                Objects.equals(password, that.password) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(state, that.state);
    }

    @Override
    public int hashCode() {
        // Lists the same thirteen fields as equals, which keeps equal objects hashing alike.
        return Objects.hash(id, managerId, vcUuid, vcName, moId, vmName, apiUrl, thumbprint,
                username, password, name, description, state);
    }
}
