/*
 * Immutable JSON-mapped bundle for forwarding data: a snapshot id, the peer's URL, SNI name and
 * certificate, and three lists of destination locations, source locations and source disks. The
 * lists are stored by reference as passed in, so the object stays fixed only while no caller
 * mutates them. equals, hashCode and toString cover all seven fields.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.2")
public class ForwardDataSettings {

    public final String snapshotId;

    public final String peerUrl;

    public final String peerSni;

    public final String peerCert;

    /**
     * List equality is order-sensitive, so [a, b] and [b, a] make two otherwise identical settings
     * unequal.
     */
    public final List<DestinationFileLocation> destinationLocations;

    public final List<SourceFileLocation> sourceLocations;

    public final List<VmDiskInfo> sourceDisks;

    @JsonCreator
    public ForwardDataSettings(@JsonProperty("snapshotId") String snapshotId,
                               @JsonProperty("peerUrl") String peerUrl,
                               @JsonProperty("peerSni") String peerSni,
                               @JsonProperty("peerCert") String peerCert,
                               @JsonProperty("destinationLocations")
                               List<DestinationFileLocation> destinationLocations,
                               @JsonProperty("sourceLocations")
                               List<SourceFileLocation> sourceLocations,
                               @JsonProperty("sourceDisks")
                               List<VmDiskInfo> sourceDisks) {
        // There are no null checks or copies: a list missing from the JSON arrives as null and is
        // kept as null.
        this.snapshotId = snapshotId;
        this.peerUrl = peerUrl;
        this.peerSni = peerSni;
        this.peerCert = peerCert;
        this.destinationLocations = destinationLocations;
        this.sourceLocations = sourceLocations;
        this.sourceDisks = sourceDisks;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ForwardDataSettings that = (ForwardDataSettings) o;
        return Objects.equals(snapshotId, that.snapshotId) &&
                Objects.equals(peerUrl, that.peerUrl) &&
                Objects.equals(peerSni, that.peerSni) &&
                Objects.equals(peerCert, that.peerCert) &&
                Objects.equals(destinationLocations, that.destinationLocations) &&
                Objects.equals(sourceLocations, that.sourceLocations) &&
                Objects.equals(sourceDisks, that.sourceDisks);
    }

    @Override
    public int hashCode() {
        return Objects.hash(snapshotId, peerUrl, peerSni, peerCert, destinationLocations, sourceLocations, sourceDisks);
    }

    @Override
    public String toString() {
        // peerCert is printed in full. With a standard List, destinationLocations prints each
        // element through DestinationFileLocation.toString, which masks its cookie.
        return "ForwardDataSettings{" +
                "snapshotId='" + snapshotId + '\'' +
                ", peerUrl='" + peerUrl + '\'' +
                ", peerSni='" + peerSni + '\'' +
                ", peerCert='" + peerCert + '\'' +
                ", destinationLocations=" + destinationLocations +
                ", sourceLocations=" + sourceLocations +
                ", sourceDisks=" + sourceDisks +
                '}';
    }
}
