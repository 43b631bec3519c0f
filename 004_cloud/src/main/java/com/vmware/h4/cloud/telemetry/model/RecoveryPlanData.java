/*
 * Specialises the recovery-plan telemetry record so that sanitize returns this cloud type rather
 * than the base type.
 */
package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryHelper;

public class RecoveryPlanData extends com.vmware.h4.recoveryplan.telemetry.RecoveryPlanData {

    public RecoveryPlanData(String id, String owner, String name, boolean isMigration, boolean isScheduledSync, String currentState, String lastOperation, String actualOwner) {
        super(id, owner, name, isMigration, isScheduledSync, currentState, lastOperation, actualOwner);
    }

    @Override
    public RecoveryPlanData sanitize(TelemetryHelper telemetryHelper) {
        return new RecoveryPlanData(
                telemetryHelper.obfuscateUuid(this.id),
                telemetryHelper.obfuscateName(this.owner),
                telemetryHelper.obfuscateName(this.name),
                this.isMigration,
                this.isScheduledSync,
                this.currentState,
                this.lastOperation,
                this.actualOwner
        );
    }
}
