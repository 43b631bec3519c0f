/*
 * Maps each period to one row of table rpoviolationperiod through JPA. The two declared indexes
 * serve lookups by replication and by instance. Only the end time has a setter, so every other
 * column keeps the value it was given when the entity was built or loaded.
 */
package com.vmware.h4.manager.model;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One RPO violation period of a replication: the instance that was latest when it began, its start
 * time, and an end time that moves forward while the violation lasts.
 */
@Entity
@Table(name = "rpoviolationperiod", indexes = {
        @Index(name = "idx_rpoviolationperiod_replication", columnList = "replicationId"),
        @Index(name = "idx_rpoviolationperiod_instance", columnList = "instanceId")
})
public class RpoViolationPeriodEntity {

    // Stays null in a newly constructed entity until the persistence provider assigns it on first
    // save; it is stored in a native uuid column.
    @Id
    @GeneratedValue
    @Column(columnDefinition = "uuid")
    private UUID id;

    @Column(nullable = false)
    private String replicationId;

    // Unlike the other columns it has no nullable=false, so a period may be stored without an
    // instance.
    private String instanceId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date startTime;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date endTime;

    // JPA needs this no-argument constructor to build entities when it reads rows; it leaves every
    // field null.
    public RpoViolationPeriodEntity() {
    }

    // The id is not set here: the persistence provider generates it.
    public RpoViolationPeriodEntity(String replicationId, String instanceId, Date startTime, Date endTime) {
        this.replicationId = replicationId;
        this.instanceId = instanceId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public UUID getId() {
        return id;
    }

    public String getReplicationId() {
        return replicationId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
