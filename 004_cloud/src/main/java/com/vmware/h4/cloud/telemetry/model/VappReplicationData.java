package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class VappReplicationData implements TelemetryData {
    public final String id;
    public final String source;
    public final String destination;
    public final String owner;
    public final String replicationDirection;
    public final String dataEngine;
    public final boolean isTemplate;

    /**
     * These three sit beside source, destination and owner, but sanitize copies them unchanged
     * while it transforms the other three.
     */
    public final String actualSource;
    public final String actualDestination;
    public final String actualOwner;
    public final String sourceSiteInstanceId;
    public final String rtVappId;
    public final String sourceSiteVcVersion;

    /**
     * All thirteen arguments are stored without checks; isTemplate is the only primitive, so every
     * other field may be null.
     */
    public VappReplicationData(String id, String source, String destination, String owner,
            String replicationDirection, String dataEngine, boolean isTemplate, String actualSource,
            String actualDestination, String actualOwner, String sourceSiteInstanceId, String rtVappId,
            String sourceSiteVcVersion) {
        this.id = id;
        this.source = source;
        this.destination = destination;
        this.owner = owner;
        this.replicationDirection = replicationDirection;
        this.dataEngine = dataEngine;
        this.isTemplate = isTemplate;
        this.actualSource = actualSource;
        this.actualDestination = actualDestination;
        this.actualOwner = actualOwner;
        this.sourceSiteInstanceId = sourceSiteInstanceId;
        this.rtVappId = rtVappId;
        this.sourceSiteVcVersion = sourceSiteVcVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VappReplicationData that = (VappReplicationData) o;
        // isTemplate, the one primitive, is tested first; the twelve strings follow through
        // Objects.equals, which treats two nulls as equal.
        return isTemplate == that.isTemplate
                && Objects.equals(id, that.id)
                && Objects.equals(source, that.source)
                && Objects.equals(destination, that.destination)
                && Objects.equals(owner, that.owner)
                && Objects.equals(replicationDirection, that.replicationDirection)
                && Objects.equals(dataEngine, that.dataEngine)
                && Objects.equals(actualSource, that.actualSource)
                && Objects.equals(actualDestination, that.actualDestination)
                && Objects.equals(actualOwner, that.actualOwner)
                && Objects.equals(sourceSiteInstanceId, that.sourceSiteInstanceId)
                && Objects.equals(rtVappId, that.rtVappId)
                && Objects.equals(sourceSiteVcVersion, that.sourceSiteVcVersion);
    }

    @Override
    public int hashCode() {
        // Uses the same field set as equals, so equal records hash alike.
        return Objects.hash(id, source, destination, owner, replicationDirection, dataEngine, isTemplate, actualSource,
                actualDestination, actualOwner, sourceSiteInstanceId, rtVappId, sourceSiteVcVersion);
    }

    @Override
    public String toString() {
        return "VappReplicationData{" +
                "id='" + id + '\'' +
                ", source='" + source + '\'' +
                ", destination='" + destination + '\'' +
                ", owner='" + owner + '\'' +
                ", replicationDirection='" + replicationDirection + '\'' +
                ", dataEngine='" + dataEngine + '\'' +
                ", isTemplate=" + isTemplate +
                ", actualSource='" + actualSource + '\'' +
                ", actualDestination='" + actualDestination + '\'' +
                ", actualOwner='" + actualOwner + '\'' +
                ", sourceSiteInstanceId='" + sourceSiteInstanceId + '\'' +
                ", rtVappId='" + rtVappId + '\'' +
                ", sourceSiteVcVersion='" + sourceSiteVcVersion + '\'' +
                '}';
    }

    /**
     * Returns the record's id; for a sanitized copy that is the transformed value.
     */
    public String getModelId() {
        return id;
    }

    @Override
    public VappReplicationData sanitize(TelemetryHelper telemetryHelper) {
        // Arguments must follow the constructor's order: id, source, destination, owner, then
        // direction, engine, isTemplate and the six copied strings. Swapping two of the string
        // arguments would still compile and would silently misplace the values.
        return new VappReplicationData(telemetryHelper.obfuscateUuid(this.id),
                telemetryHelper.obfuscateName(this.source), telemetryHelper.obfuscateName(this.destination),
                telemetryHelper.obfuscateName(this.owner), this.replicationDirection, this.dataEngine,
                this.isTemplate, this.actualSource, this.actualDestination, this.actualOwner,
                this.sourceSiteInstanceId, this.rtVappId, this.sourceSiteVcVersion);
    }   
}
