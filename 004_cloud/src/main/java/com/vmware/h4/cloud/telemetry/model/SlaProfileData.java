package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class SlaProfileData implements TelemetryData {
    public final String id;
    public final int rpo;
    public final String dataConnectionType;
    public final boolean quiesced;

    public final String retentionPolicy;
    public final long initialSyncTime;

    public final int orgs;
    public final int replications;

    /**
     * Stores arguments without validation; null strings are kept as null.
     */
    public SlaProfileData(String id, int rpo, String dataConnectionType, boolean quiesced, String retentionPolicy,
            long initialSyncTime, int orgs, int replications) {
        this.id = id;
        this.rpo = rpo;
        this.dataConnectionType = dataConnectionType;
        this.quiesced = quiesced;
        this.retentionPolicy = retentionPolicy;
        this.initialSyncTime = initialSyncTime;
        this.orgs = orgs;
        this.replications = replications;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SlaProfileData that = (SlaProfileData) o;
        // Primitive fields are compared first, then the three strings via Objects.equals, where
        // two nulls match.
        return rpo == that.rpo
                && quiesced == that.quiesced
                && initialSyncTime == that.initialSyncTime
                && orgs == that.orgs
                && replications == that.replications
                && Objects.equals(id, that.id)
                && Objects.equals(dataConnectionType, that.dataConnectionType)
                && Objects.equals(retentionPolicy, that.retentionPolicy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, rpo, dataConnectionType, quiesced, retentionPolicy, initialSyncTime, orgs, replications);
    }

    /**
     * Returns id unchanged; the model id of a sanitized copy is the transformed one.
     */
    public String getModelId() {
        return id;
    }

    @Override
    public SlaProfileData sanitize(TelemetryHelper telemetryHelper) {
        // rpo, connection type, retention policy, sync time and counts are copied as is, so the id
        // is the only value that differs between original and copy.
        return new SlaProfileData(telemetryHelper.obfuscateUuid(id), this.rpo, this.dataConnectionType, this.quiesced, 
            this.retentionPolicy, this.initialSyncTime, this.orgs, this.replications);
    }   
}
