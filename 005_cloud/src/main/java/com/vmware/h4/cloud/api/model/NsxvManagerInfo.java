/*
 * Immutable record of an NSX-V manager connection: its id and name, address, thumbprint,
 * credentials, linked vCenter and last connection error. Instances never change.
 * withNsxvConnectionError, withThumbprint, withPassword and sanitize each build a full copy
 * through the constructor with one field replaced. sanitize swaps the password for a fixed
 * placeholder, and toString never prints it. equals and hashCode still compare the real password
 * field.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.UUID;

@Since("4.2")
public class NsxvManagerInfo {

    public final UUID id;
    public final String name;
    public final String address;
    public final String thumbprint;
    public final String username;
    /**
     * Held as a plain String. toString never prints this field, and sanitize returns a copy that
     * holds a placeholder instead.
     */
    public final String password;
    public final String vcName;
    public final UUID vcUuid;
    /**
     * May be null. withNsxvConnectionError sets or clears it on a copy.
     */
    public final ApiError connectionError;

    /**
     * Each argument is stored as given, with no null checks and no copying.
     */
    @JsonCreator
    public NsxvManagerInfo(
            @JsonProperty("id") final UUID id,
            @JsonProperty("name") final String name,
            @JsonProperty("address") final String address,
            @JsonProperty("thumbprint") final String thumbprint,
            @JsonProperty("username") final String username,
            @JsonProperty("password") final String password,
            @JsonProperty("vcName") final String vcName,
            @JsonProperty("vcUuid") final UUID vcUuid,
            @JsonProperty("connectionError") final ApiError connectionError
    ) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.thumbprint = thumbprint;
        this.username = username;
        this.password = password;
        this.vcName = vcName;
        this.vcUuid = vcUuid;
        this.connectionError = connectionError;
    }

    /**
     * Returns a new instance whose connectionError is the argument; for example, passing null
     * yields a copy with no error. All other fields, including the password, carry over unchanged.
     */
    public NsxvManagerInfo withNsxvConnectionError(final ApiError connectionError) {
        return new NsxvManagerInfo(
                id,
                name,
                address,
                thumbprint,
                username,
                password,
                vcName,
                vcUuid,
                connectionError
        );
    }

    /**
     * Same copy pattern as withNsxvConnectionError, replacing only the thumbprint.
     */
    public NsxvManagerInfo withThumbprint(final String thumbprint) {
        return new NsxvManagerInfo(
                id,
                name,
                address,
                thumbprint,
                username,
                password,
                vcName,
                vcUuid,
                connectionError
        );
    }

    /**
     * Replaces only the password, so a copy made by sanitize can have a real value put back
     * through this method.
     */
    public NsxvManagerInfo withPassword(final String password) {
        return new NsxvManagerInfo(
                id,
                name,
                address,
                thumbprint,
                username,
                password,
                vcName,
                vcUuid,
                connectionError
        );
    }

    /**
     * Copies every field but sets password to the literal <censored>. Because equals compares
     * passwords, the result does not equal the original unless the original already held that
     * literal.
     */
    public NsxvManagerInfo sanitize() {
        return new NsxvManagerInfo(
                id,
                name,
                address,
                thumbprint,
                username,
                "<censored>",
                vcName,
                vcUuid,
                connectionError
        );
    }

    @Override
    public String toString() {
        // Writes a fixed placeholder instead of the password field, so logging an instance does
        // not reveal the password even if sanitize was not called first.
        return "NsxvManagerInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", thumbprint='" + thumbprint + '\'' +
                ", username='" + username + '\'' +
                ", password=<censored>'" +
                ", vcName='" + vcName + '\'' +
                ", vcUuid='" + vcUuid + '\'' +
                ", connectionError=" + connectionError +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        final NsxvManagerInfo that = (NsxvManagerInfo) o;
        // Compares all nine fields, including password, so two entries with the same id but
        // different passwords are not equal.
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(address, that.address) &&
                Objects.equals(thumbprint, that.thumbprint) &&
                Objects.equals(username, that.username) &&
                Objects.equals(password, that.password) &&
                Objects.equals(vcName, that.vcName) &&
                Objects.equals(vcUuid, that.vcUuid) &&
                Objects.equals(connectionError, that.connectionError);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, address, thumbprint, username, password, vcName, vcUuid, connectionError);
    }
}
