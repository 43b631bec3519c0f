package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class TunnelServiceData implements TelemetryData {

    public final String id;
    public final String buildVersion;
    public final long buildDate;
    public final long capRate;
    public final String capNic;
    public final int nics;
    public final String nicConfigModes;

    /**
     * Keeps every argument as given, with no range check on capRate or nics.
     */
    public TunnelServiceData(String id, String buildVersion, long buildDate, long capRate, String capNic, int nics, String nicConfigModes) {
        this.id = id;
        this.buildVersion = buildVersion;
        this.buildDate = buildDate;
        this.capRate = capRate;
        this.capNic = capNic;
        this.nics = nics;
        this.nicConfigModes = nicConfigModes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TunnelServiceData that = (TunnelServiceData) o;
        // The longs and the int are compared with ==, the strings through Objects.equals, so null
        // matches null.
        return buildDate == that.buildDate
                && capRate == that.capRate
                && nics == that.nics
                && Objects.equals(id, that.id)
                && Objects.equals(buildVersion, that.buildVersion)
                && Objects.equals(capNic, that.capNic)
                && Objects.equals(nicConfigModes, that.nicConfigModes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, buildVersion, buildDate, capRate, capNic, nics, nicConfigModes);
    }

    @Override
    public String toString() {
        return "TunnelServiceData{" +
                "id='" + id + '\'' +
                ", buildVersion='" + buildVersion + '\'' +
                ", buildDate=" + buildDate +
                ", capRate=" + capRate +
                ", capNic='" + capNic + '\'' +
                ", nics=" + nics +
                ", nicConfigModes='" + nicConfigModes + '\'' +
                '}';
    }

    /**
     * Returns id, the one value sanitize transforms.
     */
    public String getModelId() {
        return id;
    }

    @Override
    public TunnelServiceData sanitize(TelemetryHelper telemetryHelper) {
        // buildVersion, capNic and nicConfigModes are copied unchanged; only id differs in the new
        // record.
        return new TunnelServiceData(telemetryHelper.obfuscateUuid(this.id), this.buildVersion, this.buildDate,
                this.capRate, this.capNic, this.nics, this.nicConfigModes);
    }
}
