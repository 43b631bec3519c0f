package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class ReplicationPolicyData implements TelemetryData {
    public final String id;
    public final int minRpo;

    public final int maxInstances;
    /**
     * Boxed type, so unlike the primitive counts around it this may be null; equals and hashCode
     * treat two nulls as matching.
     */
    public final Integer maxPinnedInstances;
    public final int maxIncoming;
    public final boolean allowIncomingProtections;
    public final boolean allowOutgoingProtections;
    public final boolean allowIncomingMigrations;
    public final boolean allowOutgoingMigrations;
    /**
     * onpremDataCap and allowCustomSlaSettings are boxed as well and may be null; sanitize copies
     * them as they are.
     */
    public final Long onpremDataCap;
    public final Boolean allowCustomSlaSettings;

    public final int orgs;
    public final Boolean allowNotificationConfiguration;

    /**
     * Stores each argument as given without checks, so a null id or null boxed values are kept.
     */
    public ReplicationPolicyData(String id, int minRpo, int maxInstances, Integer maxPinnedInstances, int maxIncoming,
            boolean allowIncomingProtections, boolean allowOutgoingProtections, boolean allowIncomingMigrations,
            boolean allowOutgoingMigrations, Long onpremDataCap, Boolean allowCustomSlaSettings, int orgs,
            Boolean allowNotificationConfiguration) {
        this.id = id;
        this.minRpo = minRpo;
        this.maxInstances = maxInstances;
        this.maxPinnedInstances = maxPinnedInstances;
        this.maxIncoming = maxIncoming;
        this.allowIncomingProtections = allowIncomingProtections;
        this.allowOutgoingProtections = allowOutgoingProtections;
        this.allowIncomingMigrations = allowIncomingMigrations;
        this.allowOutgoingMigrations = allowOutgoingMigrations;
        this.onpremDataCap = onpremDataCap;
        this.allowCustomSlaSettings = allowCustomSlaSettings;
        this.orgs = orgs;
        this.allowNotificationConfiguration = allowNotificationConfiguration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means an instance of a subclass never equals a
        // ReplicationPolicyData, even with the same values.
        if (o == null || getClass() != o.getClass()) return false;
        ReplicationPolicyData that = (ReplicationPolicyData) o;
        // Primitives are compared with == first, then reference fields through Objects.equals,
        // which counts two nulls as equal; e.g. two snapshots that both have maxPinnedInstances
        // null and match everywhere else compare true.
        return minRpo == that.minRpo
                && maxInstances == that.maxInstances
                && maxIncoming == that.maxIncoming
                && allowIncomingProtections == that.allowIncomingProtections
                && allowOutgoingProtections == that.allowOutgoingProtections
                && allowIncomingMigrations == that.allowIncomingMigrations
                && allowOutgoingMigrations == that.allowOutgoingMigrations
                && orgs == that.orgs
                && Objects.equals(id, that.id)
                && Objects.equals(maxPinnedInstances, that.maxPinnedInstances)
                && Objects.equals(onpremDataCap, that.onpremDataCap)
                && Objects.equals(allowCustomSlaSettings, that.allowCustomSlaSettings)
                && Objects.equals(allowNotificationConfiguration, that.allowNotificationConfiguration);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping equal objects at equal hash codes; a
        // field added to one method must be added to the other.
        return Objects.hash(id, minRpo, maxInstances, maxPinnedInstances, maxIncoming, allowIncomingProtections,
                allowOutgoingProtections, allowIncomingMigrations, allowOutgoingMigrations, onpremDataCap,
                allowCustomSlaSettings, orgs, allowNotificationConfiguration);
    }

    @Override
    public String toString() {
        // id is wrapped in single quotes; the nullable fields print as null when unset.
        return "ReplicationPolicyData{" +
                "id='" + id + '\'' +
                ", minRpo=" + minRpo +
                ", maxInstances=" + maxInstances +
                ", maxPinnedInstances=" + maxPinnedInstances +
                ", maxIncoming=" + maxIncoming +
                ", allowIncomingProtections=" + allowIncomingProtections +
                ", allowOutgoingProtections=" + allowOutgoingProtections +
                ", allowIncomingMigrations=" + allowIncomingMigrations +
                ", allowOutgoingMigrations=" + allowOutgoingMigrations +
                ", onpremDataCap=" + onpremDataCap +
                ", allowCustomSlaSettings=" + allowCustomSlaSettings +
                ", orgs=" + orgs +
                ", allowNotificationConfiguration=" + allowNotificationConfiguration +
                '}';
    }

    /**
     * Returns the raw id; on a sanitized copy it returns the transformed id.
     */
    public String getModelId() {
        return id;
    }

    @Override
    public ReplicationPolicyData sanitize(TelemetryHelper telemetryHelper) {
        // Only id goes through the helper; counts, flags, onpremDataCap and the nullable Boolean
        // values pass unchanged into the new instance.
        return new ReplicationPolicyData(telemetryHelper.obfuscateUuid(id), this.minRpo, this.maxInstances,
                this.maxPinnedInstances, this.maxIncoming, this.allowIncomingProtections,
                this.allowOutgoingProtections, this.allowIncomingMigrations, this.allowOutgoingMigrations,
                this.onpremDataCap, this.allowCustomSlaSettings, this.orgs, this.allowNotificationConfiguration);
    }
}
