/*
 * Describes one replication as a flat set of ids and flags: replication id, source and destination
 * sites, source VC and VM ids, owner, a migration flag, and provider-source and
 * provider-destination flags. Jackson builds it through the creator constructor, and every field
 * is final. equals, hashCode and toString treat it as a value, but all three leave out the two
 * provider flags.
 */
package com.vmware.h4.manager.api.billing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.4")
public class UMReplicationInfo {
    public final String replicationId;
    public final String sourceSite;
    public final String destinationSite;
    public final String sourceVcId;
    public final String sourceVmId;
    public final boolean isMigration;
    public final boolean isProviderSource;
    public final boolean isProviderDestination;
    public final String owner;

    @JsonCreator
    public UMReplicationInfo(@JsonProperty("replicationId") String replicationId,
                            @JsonProperty("sourceSite") String sourceSite,
                            @JsonProperty("destinationSite") String destinationSite,
                            @JsonProperty("sourceVcId") String sourceVcId,
                            @JsonProperty("sourceVmId") String sourceVmId,
                            @JsonProperty("isMigration") boolean isMigration,
                            @JsonProperty("isProviderSource") boolean isProviderSource,
                            @JsonProperty("isProviderDestination") boolean isProviderDestination,
                            @JsonProperty("owner") String owner) {
        this.replicationId = replicationId;
        this.sourceSite = sourceSite;
        this.destinationSite = destinationSite;
        this.sourceVcId = sourceVcId;
        this.sourceVmId = sourceVmId;
        this.isMigration = isMigration;
        this.isProviderSource = isProviderSource;
        this.isProviderDestination = isProviderDestination;
        this.owner = owner;
    }

    /**
     * isProviderSource and isProviderDestination take no part in the comparison, so two instances
     * that differ only in those flags are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UMReplicationInfo that = (UMReplicationInfo) o;
        return isMigration == that.isMigration &&
                Objects.equals(replicationId, that.replicationId) &&
                Objects.equals(sourceSite, that.sourceSite) &&
                Objects.equals(destinationSite, that.destinationSite) &&
                Objects.equals(sourceVcId, that.sourceVcId) &&
                Objects.equals(sourceVmId, that.sourceVmId) &&
                Objects.equals(owner, that.owner);
    }

    /**
     * Hashes exactly the seven fields that equals compares and leaves out the two provider flags,
     * so equal objects always share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(replicationId, sourceSite, destinationSite, sourceVcId, sourceVmId, isMigration, owner);
    }

    /**
     * Also omits the two provider flags. String fields are wrapped in single quotes, so a null
     * owner prints as 'null'.
     */
    @Override
    public String toString() {
        return "UMReplicationInfo{" +
                "replicationId='" + replicationId + '\'' +
                ", sourceSite='" + sourceSite + '\'' +
                ", destinationSite='" + destinationSite + '\'' +
                ", sourceVcId='" + sourceVcId + '\'' +
                ", sourceVmId='" + sourceVmId + '\'' +
                ", isMigration=" + isMigration +
                ", owner='" + owner + '\'' +
                '}';
    }
}
