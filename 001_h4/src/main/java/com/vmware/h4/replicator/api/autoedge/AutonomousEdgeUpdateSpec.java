/*
 * Immutable request body holding the connection settings and name of an autonomous edge, built by
 * Jackson from JSON properties of the same names. Each with-method returns a new instance with one
 * field replaced and the other five copied. This lets a caller fill in or override a value, for
 * example a stored password, without changing the original. The add spec extends this class and
 * overrides every with-method, so derived copies keep their subtype. equals and hashCode cover all
 * six fields, and toString masks the password.
 */
package com.vmware.h4.replicator.api.autoedge;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

public class AutonomousEdgeUpdateSpec {

    /**
     * These constraints are checked only when a validator runs on the object; description alone is
     * left optional.
     */
    @NotNull
    public final String apiUrl;
    @NotNull
    public final String thumbprint;
    @NotNull
    public final String username;
    @NotNull
    public final String password;
    @NotNull
    public final String name;
    public final String description;

    @JsonCreator
    public AutonomousEdgeUpdateSpec(@JsonProperty("apiUrl") String apiUrl,
                                    @JsonProperty("thumbprint") String thumbprint,
                                    @JsonProperty("username") String username,
                                    @JsonProperty("password") String password,
                                    @JsonProperty("name") String name,
                                    @JsonProperty("description") String description) {
        this.apiUrl = apiUrl;
        this.thumbprint = thumbprint;
        this.username = username;
        this.password = password;
        this.name = name;
        this.description = description;
    }

    /**
     * The add spec overrides this method, so code holding an add spec through this type still gets
     * an add spec back.
     */
    public AutonomousEdgeUpdateSpec withPassword(String password) {
        return new AutonomousEdgeUpdateSpec(apiUrl, thumbprint, username, password, name, description);
    }

    public AutonomousEdgeUpdateSpec withApiUrl(String apiUrl) {
        return new AutonomousEdgeUpdateSpec(apiUrl, thumbprint, username, password, name, description);
    }

    public AutonomousEdgeUpdateSpec withThumbprint(String thumbprint) {
        return new AutonomousEdgeUpdateSpec(apiUrl, thumbprint, username, password, name, description);
    }

    public AutonomousEdgeUpdateSpec withUsername(String username) {
        return new AutonomousEdgeUpdateSpec(apiUrl, thumbprint, username, password, name, description);
    }

    public AutonomousEdgeUpdateSpec withName(String name) {
        return new AutonomousEdgeUpdateSpec(apiUrl, thumbprint, username, password, name, description);
    }

    public AutonomousEdgeUpdateSpec withDescription(String description) {
        return new AutonomousEdgeUpdateSpec(apiUrl, thumbprint, username, password, name, description);
    }

    @Override
    public String toString() {
        // The password is printed as a fixed marker so that specs can be logged.
        return "AutonomousEdgeUpdateSpec{" +
                "apiUrl='" + apiUrl + '\'' +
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
        // The check uses getClass rather than instanceof, so an add spec is never equal to an
        // update spec even when the shared fields match.
        if (o == null || getClass() != o.getClass()) return false;
        AutonomousEdgeUpdateSpec that = (AutonomousEdgeUpdateSpec) o;
        return Objects.equals(apiUrl, that.apiUrl) &&
                Objects.equals(thumbprint, that.thumbprint) &&
                Objects.equals(username, that.username) &&
                Objects.equals(password, that.password) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(apiUrl, thumbprint, username, password, name, description);
    }
}
