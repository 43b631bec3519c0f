/*
 * Immutable JSON settings for archive placement and instance limits, with value equality and a
 * default for the incremental limit.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.replication.destination.ArchivePlacement;

import java.util.Objects;

import javax.validation.Valid;

public class ArchiveSettings {
    @Valid
    public final ArchivePlacement archivePlacement;

    public final Integer maxInstances;

    public final Integer maxIncrementalInstances;

    @JsonCreator
    public ArchiveSettings(@JsonProperty("archivePlacement") ArchivePlacement archivePlacement,
                           @JsonProperty("maxInstances") Integer maxInstances,
                           @JsonProperty("maxIncrementalInstances") Integer maxIncrementalInstances){
        this.archivePlacement = archivePlacement;
        this.maxInstances = maxInstances;
        // A missing or null maxIncrementalInstances becomes 30, while maxInstances stays null; so
        // JSON without the field and JSON with 30 produce equal objects.
        this.maxIncrementalInstances = (maxIncrementalInstances != null) ? maxIncrementalInstances : 30;
    }

    @Override
    public String toString() {
        return "ArchiveSettings{" +
                "archivePlacement=" + archivePlacement +
                ", maxInstances=" + maxInstances +
                ", maxIncrementalInstances=" + maxIncrementalInstances +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArchiveSettings that = (ArchiveSettings) o;
        // Compares the stored values, after the default was applied, field by field with null-safe
        // checks.
        return Objects.equals(archivePlacement, that.archivePlacement) &&
                Objects.equals(maxInstances, that.maxInstances) &&
                Objects.equals(maxIncrementalInstances, that.maxIncrementalInstances);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects share a hash.
        return Objects.hash(archivePlacement, maxInstances, maxIncrementalInstances);
    }
}
