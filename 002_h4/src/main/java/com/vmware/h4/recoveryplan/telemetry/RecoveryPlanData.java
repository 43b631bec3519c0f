package com.vmware.h4.recoveryplan.telemetry;

import com.vmware.h4.common.telemetry.TelemetryData;

import java.util.Objects;

/**
 * Class to represent common recovery plan data properties
 */
public class RecoveryPlanData implements TelemetryData {

    /**
     * Unique identifier of the plan
     */
    public final String id;

    /**
     * Unique identifier of the owner of the plan
     */
    public final String owner;

    /**
     * Name of the plan
     */
    public final String name;

    /**
     * Indicates whether plan is designed for migration
     */
    public final boolean isMigration;

    /**
     * Indicates whether scheduled sync enabled for the plan
     */
    public final boolean isScheduledSync;

    /**
     * Current state of the plan
     */
    public final String currentState;

    /**
     * Last state the plan has been set to
     */
    public final String lastOperation;

    /**
     * Actual owner
     */
    public final String actualOwner;

    /**
     * Values are stored as given, with no null or range checks.
     */
    public RecoveryPlanData(String id, String owner, String name, boolean isMigration,
        boolean isScheduledSync, String currentState, String lastOperation, String actualOwner) {
        this.id = id;
        this.owner = owner;
        this.name = name;
        this.isMigration = isMigration;
        this.isScheduledSync = isScheduledSync;
        this.currentState = currentState;
        this.lastOperation = lastOperation;
        this.actualOwner = actualOwner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match: a subclass instance is never equal to a plain RecoveryPlanData.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RecoveryPlanData that = (RecoveryPlanData) o;
        return isMigration == that.isMigration && isScheduledSync == that.isScheduledSync
            && Objects.equals(id, that.id) && Objects.equals(owner, that.owner)
            && Objects.equals(name, that.name) && Objects.equals(currentState, that.currentState)
            && Objects.equals(lastOperation, that.lastOperation)
            && Objects.equals(actualOwner, that.actualOwner);
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals. A new field must be added to equals, hashCode and
        // toString together.
        return Objects
            .hash(id, owner, name, isMigration, isScheduledSync, currentState, lastOperation,
                actualOwner);
    }

    @Override
    public String toString() {
        // Null string fields print as 'null' inside the quotes, so a null and the text "null" look
        // alike here.
        return "RecoveryPlanData{" + "id='" + id + '\'' + ", owner='" + owner + '\'' + ", name='"
            + name + '\'' + ", isMigration=" + isMigration + ", isScheduledSync=" + isScheduledSync
            + ", currentState='" + currentState + '\'' + ", lastOperation='" + lastOperation + '\''
            + ", actualOwner='" + actualOwner + '\'' + '}';
    }

    @Override
    public String getModelId() {
        return this.id;
    }


}
