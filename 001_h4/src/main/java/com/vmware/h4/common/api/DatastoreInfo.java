/*
 * Immutable Jackson snapshot of one datastore: its name and moRef, the vimInstanceUuid it belongs
 * to, its used and total capacity, and the cluster name, cluster moRef and maintenance mode. The
 * three cluster-related fields carry a later Since value than the class but are still constructor
 * parameters, so a JSON body that omits them leaves them null. equals, hashCode and toString all
 * cover the eight fields.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.4")
public class DatastoreInfo {

    public final String name;
    public final String moRef;
    public final String vimInstanceUuid;
    /**
     * Both capacities are primitive longs, so they cannot be null, and the class does not check
     * that usedCapacity stays within totalCapacity.
     */
    public final long usedCapacity;
    public final long totalCapacity;
    @Since("4.5")
    public final String clusterName;
    @Since("4.5")
    public final String clusterMoRef;
    @Since("4.5")
    public final String maintenanceMode;

    @JsonCreator
    public DatastoreInfo(@JsonProperty("name") String name,
                         @JsonProperty("moRef") String moRef,
                         @JsonProperty("vimInstanceUuid") String vimInstanceUuid,
                         @JsonProperty("usedCapacity") long usedCapacity,
                         @JsonProperty("totalCapacity") long totalCapacity,
                         @JsonProperty("clusterName") String clusterName,
                         @JsonProperty("clusterMoRef") String clusterMoRef,
                         @JsonProperty("maintenanceMode") String maintenanceMode) {
        this.name = name;
        this.moRef = moRef;
        this.vimInstanceUuid = vimInstanceUuid;
        this.usedCapacity = usedCapacity;
        this.totalCapacity = totalCapacity;
        this.clusterName = clusterName;
        this.clusterMoRef = clusterMoRef;
        this.maintenanceMode = maintenanceMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DatastoreInfo that = (DatastoreInfo) o;
        // The capacities are compared first with ==, then the six strings through Objects.equals,
        // which treats two nulls as equal.
        return usedCapacity == that.usedCapacity && totalCapacity == that.totalCapacity &&
                Objects.equals(name, that.name) &&
                Objects.equals(moRef, that.moRef) &&
                Objects.equals(vimInstanceUuid, that.vimInstanceUuid) &&
                Objects.equals(clusterName, that.clusterName) &&
                Objects.equals(clusterMoRef, that.clusterMoRef) &&
                Objects.equals(maintenanceMode, that.maintenanceMode);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the two longs and combines all eight fields in declaration order.
        return Objects.hash(name, moRef, vimInstanceUuid, usedCapacity, totalCapacity, clusterName, clusterMoRef,
                            maintenanceMode);
    }

    @Override
    public String toString() {
        // maintenanceMode is printed without quotes, unlike the other string fields.
        return "DatastoreInfo{" +
                "name='" + name + '\'' +
                ", moRef='" + moRef + '\'' +
                ", vimInstanceUuid='" + vimInstanceUuid + '\'' +
                ", usedCapacity=" + usedCapacity +
                ", totalCapacity=" + totalCapacity +
                ", clusterName='" + clusterName + '\'' +
                ", clusterMoRef='" + clusterMoRef + '\'' +
                ", maintenanceMode=" + maintenanceMode +
                '}';
    }
}
