/*
 * Identifies a datacenter by id and display name, with null-safe value equality over both.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

public class DatacenterInfo {

    /**
     * Checked only when a bean validator runs; the constructor stores null without complaint.
     */
    @NotNull
    public final String datacenterId;
    @NotNull
    public final String datacenterName;

    @JsonCreator
    public DatacenterInfo(@JsonProperty("datacenterId") String datacenterId,
                          @JsonProperty("datacenterName") String datacenterName) {
        this.datacenterId = datacenterId;
        this.datacenterName = datacenterName;
    }

    @Override
    public String toString() {
        return "DatacenterInfo{" +
           "datacenterId='" + datacenterId + '\'' +
           ", datacenterName='" + datacenterName + '\'' +
           '}';
    }

    /**
     * Equal only when both id and name match; two instances with the same id but different names
     * are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DatacenterInfo that = (DatacenterInfo) o;
        return Objects.equals(datacenterId, that.datacenterId) &&
           Objects.equals(datacenterName, that.datacenterName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(datacenterId, datacenterName);
    }
}
