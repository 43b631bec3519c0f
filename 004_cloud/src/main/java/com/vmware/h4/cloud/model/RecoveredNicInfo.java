/*
 * Value object describing one recovered network adapter: whether it came from a failover, its
 * index, MAC address and adapter type. Equality and hashing cover all four fields, so it can serve
 * as a set element or map key.
 */
package com.vmware.h4.cloud.model;

import java.util.Objects;

public class RecoveredNicInfo {

    public final boolean isFailover;
    public final int nicIndex;
    public final String macAddress;
    public final String networkAdapterType;

    public RecoveredNicInfo(boolean isFailover, int nicIndex, String macAddress, String networkAdapterType) {
        this.isFailover = isFailover;
        this.nicIndex = nicIndex;
        this.macAddress = macAddress;
        this.networkAdapterType = networkAdapterType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RecoveredNicInfo that = (RecoveredNicInfo) o;
        // Objects.equals on the boolean boxes both values and compares them, giving the same
        // result as ==.
        return nicIndex == that.nicIndex &&
                Objects.equals(isFailover, that.isFailover) &&
                Objects.equals(macAddress, that.macAddress) &&
                Objects.equals(networkAdapterType, that.networkAdapterType);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects always share a hash.
        return Objects.hash(isFailover, nicIndex, macAddress, networkAdapterType);
    }

    @Override
    public String toString() {
        return "RecoveredNicInfo{" +
                "isFailover='" + isFailover + '\'' +
                ", nicIndex=" + nicIndex +
                ", macAddress='" + macAddress + '\'' +
                ", networkAdapterType='" + networkAdapterType + '\'' +
                '}';
    }
}
