package com.vmware.h4.recoveryplan.telemetry;

import com.vmware.h4.common.telemetry.RelationModel;
import com.vmware.h4.common.telemetry.TelemetryData;

import java.util.Objects;

/**
 * Abstract class for common recovery step data properties
 */
public abstract class BaseRecoveryStepData implements TelemetryData {
    /**
     * Unique identifier of the step
     */
    public final String id;
    /**
     * Sequence of the step used to establish steps order
     */
    public final int sequence;
    /**
     * Name of the step
     */
    public final String name;
    /**
     * Delay on restore of the step
     */
    public final long delay;
    /**
     * Indicates presence of prompt
     */
    public final boolean hasPrompt;
    /**
     * Indicates whether step is recovered
     */
    public final boolean isRecovered;
    /**
     * Current state of the step
     */
    public final String currentState;

    public final RelationModel recoveryPlan;

    public BaseRecoveryStepData(String id, int sequence, String name, long delay, boolean hasPrompt,
        boolean isRecovered, String currentState, RelationModel recoveryPlan) {
        this.id = id;
        this.sequence = sequence;
        this.name = name;
        this.delay = delay;
        this.hasPrompt = hasPrompt;
        this.isRecovered = isRecovered;
        this.currentState = currentState;
        this.recoveryPlan = recoveryPlan;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match: two different subclasses never compare equal, even when every shared
        // field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BaseRecoveryStepData that = (BaseRecoveryStepData) o;
        return sequence == that.sequence
            && delay == that.delay
            && hasPrompt == that.hasPrompt
            && isRecovered == that.isRecovered
            && Objects.equals(id, that.id)
            && Objects.equals(name, that.name)
            && Objects.equals(currentState, that.currentState)
            && Objects.equals(recoveryPlan, that.recoveryPlan);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares. A new field must be added to both, or equal
        // steps could hash differently.
        return Objects.hash(id, sequence, name, delay, hasPrompt, isRecovered, currentState, recoveryPlan);
    }

    @Override
    public String getModelId() {
        return this.id;
    }
}
