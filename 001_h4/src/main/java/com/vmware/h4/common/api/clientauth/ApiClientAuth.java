/*
 * Immutable value pairing a client id with its certificate string, built from JSON by Jackson
 * through the annotated constructor. Equality, hashing and the text form all use both fields.
 */
package com.vmware.h4.common.api.clientauth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class ApiClientAuth {
    public final String id;
    public final String clientCertificate;

    /**
     * Jackson maps the "id" and "clientCertificate" JSON keys here. Either may arrive null, and
     * equals and hashCode handle that through Objects.
     */
    @JsonCreator
    public ApiClientAuth(
            @JsonProperty("id") String id, @JsonProperty("clientCertificate") String clientCertificate) {
        this.id = id;
        this.clientCertificate = clientCertificate;
    }

    @Override
    public String toString() {
        return "ApiClientAuth{" +
                "id='" + id + '\'' +
                ", clientCertificate='" + clientCertificate + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApiClientAuth that = (ApiClientAuth) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(clientCertificate, that.clientCertificate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, clientCertificate);
    }
}
