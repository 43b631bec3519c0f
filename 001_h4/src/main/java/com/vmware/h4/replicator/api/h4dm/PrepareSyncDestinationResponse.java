/*
 * Immutable JSON-mapped reply that pairs a data mover certificate with the list of destination
 * file locations. Equality, hashing and the text form use both fields.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.2")
public class PrepareSyncDestinationResponse {

    public final String dataMoverCert;

    /**
     * The list is stored as given and compared in order by List.equals. It prints element by
     * element, so each cookie stays masked.
     */
    public final List<DestinationFileLocation> locations;

    @JsonCreator
    public PrepareSyncDestinationResponse(@JsonProperty("dataMoverCert") String dataMoverCert,
                                          @JsonProperty("locations")
                                          List<DestinationFileLocation> locations) {
        this.dataMoverCert = dataMoverCert;
        this.locations = locations;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PrepareSyncDestinationResponse that = (PrepareSyncDestinationResponse) o;
        return Objects.equals(dataMoverCert, that.dataMoverCert) &&
                Objects.equals(locations, that.locations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataMoverCert, locations);
    }

    @Override
    public String toString() {
        // The certificate is printed in full between single quotes.
        return "PrepareSyncDestinationResponse{" +
                "dataMoverCert='" + dataMoverCert + '\'' +
                ", locations=" + locations +
                '}';
    }
}
