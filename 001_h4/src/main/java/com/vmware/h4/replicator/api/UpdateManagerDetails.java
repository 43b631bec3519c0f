/*
 * Immutable JSON-bound request that carries only a manager API URL, with value equality on that
 * URL and a conversion to ManagerDetails.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.6")
public class UpdateManagerDetails {

    public final String apiUrl;

    @JsonCreator
    public UpdateManagerDetails(@JsonProperty("apiUrl") String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * Builds a ManagerDetails whose first argument is the URL and whose other four arguments are
     * null, so only the URL is carried over.
     */
    public ManagerDetails toManagerDetails() {
        return new ManagerDetails(this.apiUrl, null, null, null, null);
    }

    @Override
    public String toString() {
        return "UpdateManagerDetails{" +
                "apiUrl='" + apiUrl + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final UpdateManagerDetails that = (UpdateManagerDetails) o;
        return Objects.equals(apiUrl, that.apiUrl);
    }

    @Override
    public int hashCode() {
        // Objects.hash of a single value gives 31 + its hash, or 31 when the URL is null.
        return Objects.hash(apiUrl);
    }
}
