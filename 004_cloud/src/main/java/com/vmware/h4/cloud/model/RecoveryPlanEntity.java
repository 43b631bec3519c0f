/*
 * Maps a recovery plan row in table "recoveryplan" and adds a data engine, an ordered list of
 * steps, and the plan's execution and report records to the fields kept in RecoveryPlanEntityBase.
 * Steps belong entirely to the plan: saving or deleting the plan cascades to them, and a step
 * taken out of the list is deleted. Executions and reports are only deleted with the plan and must
 * be saved on their own.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanEntityBase;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionInfoEntity;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Two plans may share a display name only if their owners differ.
 */
@Entity
@Table(name = "recoveryplan", uniqueConstraints = {
        @UniqueConstraint(name = "uk_recoveryplan_display_name", columnNames = {"displayName", "owner"})
})
@Access(AccessType.FIELD)
public class RecoveryPlanEntity extends RecoveryPlanEntityBase {

    // Stored as the constant's name, so renaming a DataEngine constant leaves existing rows
    // unreadable, while reordering the constants is harmless.
    @Enumerated(EnumType.STRING)
    private DataEngine dataEngine;

    // The foreign key lives on RecoveryStepEntity.recoveryPlan, so each step in this list must
    // point back to this plan before a flush. Steps are loaded sorted by their sequence field.
    @OneToMany(mappedBy = "recoveryPlan", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("sequence")
    private List<RecoveryStepEntity> steps;

    // Only removal cascades here, so a new execution must be persisted directly; deleting the plan
    // deletes its executions.
    @OneToMany(mappedBy = "plan", cascade = CascadeType.REMOVE)
    private List<CloudRecoveryPlanExecutionEntity> executionEntities;

    @OneToMany(mappedBy = "plan", cascade = CascadeType.REMOVE)
    private List<CloudRecoveryPlanExecutionReportEntity> reportEntities;

    public RecoveryPlanEntity() {
    }

    public RecoveryPlanEntity(UUID id,
                              String displayName,
                              String description,
                              boolean isMigration,
                              Date scheduledSyncTime,
                              String owner,
                              RecoveryPlanExecutionInfoEntity executionInfo,
                              List<RecoveryStepEntity> steps) {
        super(id,
                displayName,
                description,
                isMigration,
                scheduledSyncTime,
                owner,
                executionInfo);
        // This does not set each step's recoveryPlan back-reference; callers must link the steps
        // to this plan themselves.
        this.steps = steps;
    }

    public List<RecoveryStepEntity> getSteps() {
        return steps;
    }

    public void setSteps(List<RecoveryStepEntity> steps) {
        this.steps = steps;
    }

    public DataEngine getDataEngine() {
        return dataEngine;
    }

    public void setDataEngine(DataEngine dataEngine) {
        this.dataEngine = dataEngine;
    }

    @Override
    public String toString() {
        // Prints the steps, and each step prints only its plan's id, so the two toString methods
        // do not call each other in a loop.
        return "RecoveryPlanEntity{" +
                "version=" + version +
                ", id=" + id +
                ", displayName='" + displayName + '\'' +
                ", description='" + description + '\'' +
                ", isMigration=" + isMigration +
                ", scheduledSyncTime=" + scheduledSyncTime +
                ", owner='" + owner + '\'' +
                ", dataEngine=" + dataEngine +
                ", executionInfo=" + executionInfo +
                ", steps=" + steps +
                '}';
    }
}
