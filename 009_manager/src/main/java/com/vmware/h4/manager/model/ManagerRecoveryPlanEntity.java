/*
 * JPA entity for the recoveryplan table: a named plan per owner holding an ordered list of
 * recovery steps, with its executions and execution reports linked through their own plan field.
 * Steps are fully owned by the plan, while executions and reports are only removed with it.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanEntityBase;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionInfoEntity;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * A display name must be unique per owner, so saving a second plan with the same name and owner
 * fails on this constraint, while different owners may reuse a name.
 */
@Entity
@Table(name = "recoveryplan",
        uniqueConstraints = @UniqueConstraint(name = "uk_recoveryplan_display_name",
                columnNames = {"displayName", "owner"}))
@Access(AccessType.FIELD)
public class ManagerRecoveryPlanEntity extends RecoveryPlanEntityBase {

    // Cascade ALL with orphan removal: saving the plan saves its steps, and a step dropped from
    // this list is deleted on flush. Loaded steps are sorted by their sequence value.
    @OneToMany(mappedBy = "recoveryPlan", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy(value = "sequence")
    private List<ManagerRecoveryStepEntity> steps;

    // Only REMOVE cascades, so deleting the plan deletes its executions, but each execution must
    // be saved on its own.
    @OneToMany(mappedBy = "plan", cascade = CascadeType.REMOVE)
    private List<ManagerRecoveryPlanExecutionEntity> executionEntities;

    @OneToMany(mappedBy = "plan", cascade = CascadeType.REMOVE)
    private List<ManagerRecoveryPlanExecutionReportEntity> reportEntities;

    public ManagerRecoveryPlanEntity() {
        // Empty constructor needed for JPA
    }

    public ManagerRecoveryPlanEntity(UUID id, String displayName, String description, boolean isMigration, Date scheduledSyncTime, String owner, RecoveryPlanExecutionInfoEntity executionInfo, List<ManagerRecoveryStepEntity> steps) {
        super(id, displayName, description, isMigration, scheduledSyncTime, owner, executionInfo);
        this.steps = steps;
    }

    public List<ManagerRecoveryStepEntity> getSteps() {
        return steps;
    }

    public void setSteps(List<ManagerRecoveryStepEntity> steps) {
        this.steps = steps;
    }

    @Override
    public String toString() {
        return "ManagerRecoveryPlanEntity{"
                + "version=" + version
                + ", id=" + id
                + ", displayName='" + displayName + '\''
                + ", description='" + description + '\''
                + ", isMigration=" + isMigration
                + ", scheduledSyncTime=" + scheduledSyncTime
                + ", owner='" + owner + '\''
                + ", executionInfo=" + executionInfo
                + ", steps=" + steps
                + '}';
    }
}
