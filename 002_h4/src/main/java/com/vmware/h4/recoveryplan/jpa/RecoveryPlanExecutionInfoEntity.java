/*
 * Groups a plan's execution status into an embeddable value whose columns live in the owning
 * plan's table. It holds the state and last operation as enum names, an optional prompt step id,
 * the last error as unbounded text, and a suspend flag. The constructor does not take the suspend
 * flag, so it starts false; RecoveryPlanRepository updates it by the path
 * executionInfo.isSuspendRequested, and also updates state and lastError in bulk, so these field
 * names are part of its JPQL.
 */
package com.vmware.h4.recoveryplan.jpa;

import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * Recovery Plan execution info entity.
 */
@Embeddable
public class RecoveryPlanExecutionInfoEntity {

    /**
     * EnumType.STRING stores the constant name, so reordering constants is harmless, but renaming
     * one leaves existing rows unreadable; repository queries compare this column with the literal
     * 'RUNNING'.
     */
    @Enumerated(EnumType.STRING)
    private RecoveryPlanState state;

    @Enumerated(EnumType.STRING)
    private RecoveryPlanOperation lastOperation;

    /**
     * Nullable; with no column definition, its SQL type is left to the provider's default UUID
     * mapping.
     */
    private UUID promptStepId;

    /**
     * TEXT keeps long error messages from being cut to a default varchar length.
     */
    @Column(columnDefinition="TEXT")
    private String lastError;

    /**
     * A primitive that defaults to false; RecoveryPlanRepository reads and writes it directly
     * through JPQL bulk statements.
     */
    private boolean isSuspendRequested;

    public RecoveryPlanExecutionInfoEntity() {
    }

    /**
     * Leaves isSuspendRequested at its default false.
     */
    public RecoveryPlanExecutionInfoEntity(
            RecoveryPlanState state,
            RecoveryPlanOperation lastOperation,
            UUID promptStepId,
            String lastError) {
        this.state = state;
        this.lastOperation = lastOperation;
        this.promptStepId = promptStepId;
        this.lastError = lastError;
    }

    public RecoveryPlanState getState() {
        return state;
    }

    public void setState(RecoveryPlanState state) {
        this.state = state;
    }

    public RecoveryPlanOperation getLastOperation() {
        return lastOperation;
    }

    public void setLastOperation(RecoveryPlanOperation lastOperation) {
        this.lastOperation = lastOperation;
    }

    public UUID getPromptStepId() {
        return promptStepId;
    }

    public void setPromptStepId(UUID promptStepId) {
        this.promptStepId = promptStepId;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public boolean isSuspendRequested() {
        return isSuspendRequested;
    }

    public void setSuspendRequested(boolean suspendRequested) {
        isSuspendRequested = suspendRequested;
    }

    @Override
    public String toString() {
        return "RecoveryPlanExecutionInfoEntity{" +
                "state=" + state +
                ", lastOperation=" + lastOperation +
                ", promptStepId='" + promptStepId + '\'' +
                ", lastError='" + lastError + '\'' +
                ", isSuspendRequested=" + isSuspendRequested +
                '}';
    }

}
