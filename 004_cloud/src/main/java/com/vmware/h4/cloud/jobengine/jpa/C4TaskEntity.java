/*
 * Persists a task row in the "task" table, adding peer, source-org and destination-org strings to
 * the fields inherited from TaskEntityBase; field access means JPA reads and writes these fields
 * directly, not through the getters and setters.
 */
package com.vmware.h4.cloud.jobengine.jpa;

import com.vmware.h4.common.job.jpa.TaskEntityBase;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "task",indexes = @Index(columnList = "startTime",name = "task_start_time_ix"))
@Access(AccessType.FIELD)
public class C4TaskEntity extends TaskEntityBase {

    private String peer;

    private String sourceOrg;

    private String destinationOrg;

    public String getPeer() {
        return peer;
    }

    public void setPeer(String peer) {
        this.peer = peer;
    }

    public String getSourceOrg() {
        return sourceOrg;
    }

    public void setSourceOrg(String sourceOrg) {
        this.sourceOrg = sourceOrg;
    }

    public String getDestinationOrg() {
        return destinationOrg;
    }

    public void setDestinationOrg(String destinationOrg) {
        this.destinationOrg = destinationOrg;
    }

    @Override
    public String toString() {
        // Prints the three added fields first, then appends the base class's own string.
        return "C4TaskEntity{" +
                "peer='" + peer + '\'' +
                ", sourceOrg='" + sourceOrg + '\'' +
                ", destinationOrg='" + destinationOrg + '\'' +
                "} " + super.toString();
    }
}
