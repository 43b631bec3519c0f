/*
 * Extends the base recovery-step telemetry record with three replication counts: for VMs, for
 * vApps and for VMs inside vApps. equals and hashCode build on the inherited versions and add the
 * three counts. sanitize returns a new copy whose id, name and recoveryPlan link pass through
 * TelemetryHelper.
 */
package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.RelationModel;
import com.vmware.h4.common.telemetry.TelemetryHelper;
import com.vmware.h4.recoveryplan.telemetry.BaseRecoveryStepData;

import java.util.Objects;
import java.util.Optional;

public class RecoveryStepData extends BaseRecoveryStepData {

    public final int vmReplications;
    public final int vappReplications;
    public final int vappVmReplications;

    /**
     * recoveryPlan sits between vappReplications and vappVmReplications, so the three int counts
     * are not contiguous; vappVmReplications comes last, and a misplaced int still compiles.
     */
    public RecoveryStepData(String id, int sequence, String name, long delay, boolean hasPrompt, boolean isRecovered, String currentState, int vmReplications, int vappReplications, RelationModel recoveryPlan, int vappVmReplications) {
        super(id, sequence, name, delay, hasPrompt, isRecovered, currentState, recoveryPlan);
        this.vmReplications = vmReplications;
        this.vappReplications = vappReplications;
        this.vappVmReplications = vappVmReplications;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass means a plain BaseRecoveryStepData never equals this subclass; inherited fields
        // are then checked by super.equals before the three counts.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RecoveryStepData that = (RecoveryStepData) o;
        return vmReplications == that.vmReplications &&
                vappReplications == that.vappReplications &&
                vappVmReplications == that.vappVmReplications;
    }

    @Override
    public int hashCode() {
        // Mixes super.hashCode in with the three counts, staying consistent with equals, which
        // also requires super.equals.
        return Objects.hash(super.hashCode(), vmReplications, vappReplications, vappVmReplications);
    }

    @Override
    public String toString() {
        return "RecoveryStepData{" +
                "id='" + id + '\'' +
                ", sequence=" + sequence +
                ", name='" + name + '\'' +
                ", delay=" + delay +
                ", hasPrompt=" + hasPrompt +
                ", isRecovered=" + isRecovered +
                ", currentState='" + currentState + '\'' +
                ", vmReplications=" + vmReplications +
                ", vappReplications=" + vappReplications +
                ", recoveryPlan=" + recoveryPlan +
                ", vappVmReplications=" + vappVmReplications +
                '}';
    }

    public String getModelId() {
        return id;
    }

    @Override
    public RecoveryStepData sanitize(TelemetryHelper telemetryHelper) {
        return new RecoveryStepData(
                telemetryHelper.obfuscateUuid(this.id),
                this.sequence,
                telemetryHelper.obfuscateName(this.name),
                this.delay,
                this.hasPrompt,
                this.isRecovered,
                this.currentState,
                this.vmReplications,
                this.vappReplications,
                Optional.ofNullable(this.recoveryPlan)
                        .map(model -> model.sanitize(telemetryHelper))
                        .orElse(null),
                this.vappVmReplications
        );
    }
}
