/*
 * Pairs a management endpoint configuration with a certificate string in an immutable object that
 * Jackson fills through the annotated constructor. Objects.equals and Objects.hash let either
 * field be null without throwing, and two null fields compare equal.
 */
package com.vmware.h4.cloud.api.model.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.common.api.config.MgmtEndpointConfiguration;

import java.util.Objects;

public class ManagerEndpoint {
    public final MgmtEndpointConfiguration effectiveEndpoint;
    public final String certificate;

    @JsonCreator
    public ManagerEndpoint(@JsonProperty("effectiveEndpoint") final MgmtEndpointConfiguration effectiveEndpoint,
                           @JsonProperty("certificate") final String certificate) {
        this.effectiveEndpoint = effectiveEndpoint;
        this.certificate = certificate;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass never equals this type, and null returns
        // false.
        if (o == null || getClass() != o.getClass()) return false;
        final ManagerEndpoint that = (ManagerEndpoint) o;
        return Objects.equals(effectiveEndpoint, that.effectiveEndpoint) &&
               Objects.equals(certificate, that.certificate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(effectiveEndpoint, certificate);
    }

    @Override
    public String toString() {
        return "ManagerEndpoint{" +
               "effectiveEndpoint=" + effectiveEndpoint +
               ", certificate='" + certificate + '\'' +
               '}';
    }
}
