/*
 * Immutable JSON body carrying an API URL, its thumbprint and a pairing cookie, with value
 * equality over all three fields.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

public class AdditionalManagerRequest {
    @NotNull public final String apiUrl;

    @NotNull public final String apiThumbprint;

    /**
     * ALWAYS makes Jackson write pairingCookie even when it is null, overriding any non-null
     * inclusion set on the mapper or class.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public final String pairingCookie;

    @JsonCreator
    public AdditionalManagerRequest(@JsonProperty("apiUrl") String apiUrl,
                                    @JsonProperty("apiThumbprint") String apiThumbprint,
                                    @JsonProperty("pairingCookie") String pairingCookie) {
        this.apiUrl = apiUrl;
        this.apiThumbprint = apiThumbprint;
        this.pairingCookie = pairingCookie;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdditionalManagerRequest that = (AdditionalManagerRequest) o;
        // Objects.equals treats two null values of a field as equal, so two requests that both
        // lack a cookie can still match.
        return Objects.equals(apiUrl, that.apiUrl) &&
                Objects.equals(apiThumbprint, that.apiThumbprint) &&
                Objects.equals(pairingCookie, that.pairingCookie);
    }

    @Override
    public int hashCode() {
        return Objects.hash(apiUrl, apiThumbprint, pairingCookie);
    }

    @Override
    public String toString() {
        return "AdditionalManagerRequest{" +
                "apiUrl='" + apiUrl + '\'' +
                ", apiThumbprint='" + apiThumbprint + '\'' +
                ", pairingCookie='" + pairingCookie + '\'' +
                '}';
    }
}
