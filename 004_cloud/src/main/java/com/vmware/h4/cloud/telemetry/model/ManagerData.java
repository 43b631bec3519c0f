package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

/**
 * Telemetry record for the manager service this cloud site uses.
 */
public class ManagerData implements TelemetryData {

    public final String id;
    public final String address;

    public ManagerData(String id, String address) {
        this.id = id;
        this.address = address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ManagerData that = (ManagerData) o;
        return Objects.equals(id, that.id) && Objects.equals(address, that.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, address);
    }

    @Override
    public String toString() {
        return "ManagerData{" +
                "id='" + id + '\'' +
                ", address='" + address + '\'' +
                '}';
    }

    @Override
    public String getModelId() {
        return id;
    }

    @Override
    public ManagerData sanitize(TelemetryHelper telemetryHelper) {
        return new ManagerData(telemetryHelper.obfuscateUuid(id), telemetryHelper.obfuscateUrl(address));
    }
}
