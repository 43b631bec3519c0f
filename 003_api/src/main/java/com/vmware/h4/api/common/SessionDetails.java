/*
 * Pairs a user name with its role names, which Jackson fills from the "user" and "roles" JSON
 * properties through the annotated constructor. The fields are final. Equality and the hash code
 * cover both fields, and two nulls count as equal. The roles compare as lists, so the same roles
 * in a different order make two objects unequal.
 */
package com.vmware.h4.api.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import io.swagger.annotations.ApiModel;

/**
 * The user of a session and the roles granted to it, as the session endpoints answer them.
 */
@ApiModel(description = "Represents session details.")
public class SessionDetails {

    public final String user;
    public final List<String> roles;

    @JsonCreator
    public SessionDetails(@JsonProperty("user") String user, @JsonProperty("roles") List<String> roles) {
        this.user = user;
        this.roles = roles;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SessionDetails that = (SessionDetails) o;
        return Objects.equals(user, that.user) && Objects.equals(roles, that.roles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, roles);
    }

    @Override
    public String toString() {
        return "SessionDetails{" + "user='" + user + '\'' + ", roles=" + roles + '}';
    }
}
