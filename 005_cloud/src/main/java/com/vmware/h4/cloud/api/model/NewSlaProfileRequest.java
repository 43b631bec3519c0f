/*
 * Immutable request body for creating an SLA profile, built by Jackson through the annotated
 * constructor. Every field is a reference type, so any setting left out of the JSON arrives as
 * null, and the constructor stores the values without checks. equals, hashCode and toString all
 * cover the same seven fields.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.manager.api.replication.RetentionPolicy;

import java.util.Objects;

@Since("4")
public class NewSlaProfileRequest {

    public final String displayName;

    @Since("4.6")
    public final String description;

    public final Integer rpo;

    public final LwdConnectionType dataConnectionType;

    public final Boolean quiesced;

    public final RetentionPolicy retentionPolicy;

    public final Long initialSyncTime;


    @JsonCreator
    public NewSlaProfileRequest(
            @JsonProperty("displayName") final String displayName,
            @JsonProperty("description") final String description,
            @JsonProperty("rpo") final Integer rpo,
            @JsonProperty("dataConnectionType") final LwdConnectionType dataConnectionType,
            @JsonProperty("quiesced") final Boolean quiesced,
            @JsonProperty("retentionPolicy") final RetentionPolicy retentionPolicy,
            @JsonProperty("initialSyncTime") final Long initialSyncTime
    ) {
        this.displayName = displayName;
        this.description = description;
        this.rpo = rpo;
        this.dataConnectionType = dataConnectionType;
        this.quiesced = quiesced;
        this.retentionPolicy = retentionPolicy;
        this.initialSyncTime = initialSyncTime;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        final NewSlaProfileRequest that = (NewSlaProfileRequest) o;
        // dataConnectionType is an enum, so == compares identity and copes with null on either
        // side. The other fields use Objects.equals, where two nulls count as equal.
        return Objects.equals(displayName, that.displayName) &&
                Objects.equals(description, that.description) &&
                Objects.equals(rpo, that.rpo) &&
                dataConnectionType == that.dataConnectionType &&
                Objects.equals(quiesced, that.quiesced) &&
                Objects.equals(retentionPolicy, that.retentionPolicy) &&
                Objects.equals(initialSyncTime, that.initialSyncTime);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the seven fields equals compares, keeping the two methods consistent.
        return Objects
                .hash(displayName, description, rpo, dataConnectionType, quiesced, retentionPolicy, initialSyncTime);
    }

    @Override
    public String toString() {
        // displayName and description are wrapped in quotes, so a null there prints as 'null',
        // while a null rpo or quiesced prints bare.
        return "NewSlaProfileRequest{" +
                "displayName='" + displayName + '\'' +
                ", description='" + description + '\'' +
                ", rpo=" + rpo +
                ", dataConnectionType=" + dataConnectionType +
                ", quiesced=" + quiesced +
                ", retentionPolicy=" + retentionPolicy +
                ", initialSyncTime=" + initialSyncTime +
                '}';
    }
}
