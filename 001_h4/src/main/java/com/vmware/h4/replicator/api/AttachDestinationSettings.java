/*
 * Immutable JSON settings for the destination side of an attach: the replication id, RPO,
 * retention policy, data connection type and whether instances are auto-pinned. A null or missing
 * autopinInstances becomes false. equals, hashCode and toString use dataConnectionType,
 * replicationId, retentionPolicy and rpo and do not include autopinInstances.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.manager.api.replication.RetentionPolicy;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class AttachDestinationSettings {
    public final String replicationId;
    /**
     * rpo is a primitive int, so a missing rpo reaches the constructor as 0 under Jackson's
     * default handling instead of null.
     */
    public final int rpo;

    @Valid
    public final RetentionPolicy retentionPolicy;

    @NotNull
    public final LwdConnectionType dataConnectionType;

    public final boolean autopinInstances;

    @JsonCreator
    public AttachDestinationSettings(@JsonProperty("replicationId") String replicationId,
                                     @JsonProperty("rpo") int rpo,
                                     @JsonProperty("retentionPolicy") RetentionPolicy retentionPolicy,
                                     @JsonProperty("autopinInstances") Boolean autopinInstances,
                                     @JsonProperty("dataConnectionType") LwdConnectionType dataConnectionType){
        this.replicationId = replicationId;
        this.rpo = rpo;
        this.retentionPolicy = retentionPolicy;
        // autopinInstances is taken as a boxed Boolean so the absent case can be told apart and
        // mapped to false; for example, JSON without autopinInstances yields false.
        this.autopinInstances = (autopinInstances != null) ? autopinInstances : false;
        this.dataConnectionType = dataConnectionType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dataConnectionType == null) ? 0 : dataConnectionType.hashCode());
        result = prime * result + ((replicationId == null) ? 0 : replicationId.hashCode());
        result = prime * result + ((retentionPolicy == null) ? 0 : retentionPolicy.hashCode());
        // rpo is added directly as an int; a null object field adds 0, as in the other terms.
        result = prime * result + rpo;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AttachDestinationSettings other = (AttachDestinationSettings) obj;
        if (dataConnectionType == null) {
            if (other.dataConnectionType != null) return false;
        } else if (!dataConnectionType.equals(other.dataConnectionType)) return false;
        if (replicationId == null) {
            if (other.replicationId != null) return false;
        } else if (!replicationId.equals(other.replicationId)) return false;
        if (retentionPolicy == null) {
            if (other.retentionPolicy != null) return false;
        } else if (!retentionPolicy.equals(other.retentionPolicy)) return false;
        // rpo is compared by value after the object fields, which are compared null-safely.
        if (rpo != other.rpo) return false;
        return true;
    }

    @Override
    public String toString() {
        return "AttachDestinationSettings [replicationId=" + replicationId + ", rpo=" + rpo + ", retentionPolicy=" + retentionPolicy
                + ", dataConnectionType=" + dataConnectionType + "]";
    }
}
