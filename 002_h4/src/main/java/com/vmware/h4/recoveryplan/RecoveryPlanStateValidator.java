/*
 * Holds stateless checks of a recovery plan's execution state. Each one throws if an operation is
 * not allowed and returns normally if it is. All of them except validateCanSuspend first reject a
 * RUNNING plan through planNotRunning, while suspend requires RUNNING. Refusals carry the plan id,
 * the state name and the last operation.
 */
package com.vmware.h4.recoveryplan;

import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.exceptions.common.IneligibleRecoveryStepStateException;
import com.vmware.h4.exceptions.common.RecoveryPlanOperationNotAllowedException;

/** Validation rules for various operations with Recovery Plans and its steps. */
public class RecoveryPlanStateValidator {

    /**
     * Editing stays open after a completed test, but closes once a failover or migration has
     * completed.
     */
    public void validateCanEdit(RecoveryPlanInfo planInfo) {
        planNotRunning(planInfo);
        RecoveryPlanInfo.ExecutionInfo executionInfo = planInfo.executionInfo;
        if (executionInfo.state == RecoveryPlanState.COMPLETE && (
            executionInfo.lastOperation == RecoveryPlanOperation.FAILOVER
                || executionInfo.lastOperation == RecoveryPlanOperation.MIGRATE)) {
            throwOperationNotAllowed(planInfo);
        }
    }
    
    public void validateCanDelete(RecoveryPlanInfo planInfo) {
        planNotRunning(planInfo);
    }
    
    public void validateCanChown(RecoveryPlanInfo planInfo) {
        planNotRunning(planInfo);
    }

    /**
     * Example: SUSPENDED after TEST is allowed, SUSPENDED after FAILOVER is rejected, and COMPLETE
     * after any operation is rejected.
     */
    public void validateCanTest(RecoveryPlanInfo planInfo) {
        planNotRunning(planInfo);
        RecoveryPlanInfo.ExecutionInfo executionInfo = planInfo.executionInfo;
        if (executionInfo.state == RecoveryPlanState.COMPLETE || (
                executionInfo.state == RecoveryPlanState.SUSPENDED && (
                executionInfo.lastOperation == RecoveryPlanOperation.FAILOVER
                        || executionInfo.lastOperation == RecoveryPlanOperation.MIGRATE))) {
      throwOperationNotAllowed(planInfo);
    }
  }

    public void validateCanFailover(RecoveryPlanInfo planInfo) {
        planNotRunning(planInfo);
        RecoveryPlanInfo.ExecutionInfo executionInfo = planInfo.executionInfo;
        // A completed failover or migration cannot be repeated, while a completed test does not
        // block failover.
        if (executionInfo.state == RecoveryPlanState.COMPLETE && (
            executionInfo.lastOperation == RecoveryPlanOperation.FAILOVER
                || executionInfo.lastOperation == RecoveryPlanOperation.MIGRATE)) {
            throwOperationNotAllowed(planInfo);
        }
    }

    public void validateCanSuspend(RecoveryPlanInfo planInfo) {
        RecoveryPlanInfo.ExecutionInfo executionInfo = planInfo.executionInfo;
        if (executionInfo.state != RecoveryPlanState.RUNNING) {
            throwOperationNotAllowed(planInfo);
        }
    }

    public void validateCanCleanup(RecoveryPlanInfo planInfo) {
        planNotRunning(planInfo);
        RecoveryPlanInfo.ExecutionInfo executionInfo = planInfo.executionInfo;
        // Cleanup needs a started test. A not-started plan is rejected, and so is any plan whose
        // last operation was failover or migrate, whatever its state.
        if (executionInfo.state == RecoveryPlanState.NOT_STARTED
            || executionInfo.lastOperation == RecoveryPlanOperation.FAILOVER
            || executionInfo.lastOperation == RecoveryPlanOperation.MIGRATE) {
            throwOperationNotAllowed(planInfo);
        }
    }

    public void validateCanAddStep(RecoveryPlanInfo planInfo) {
        planNotRunning(planInfo);
        RecoveryPlanInfo.ExecutionInfo executionInfo = planInfo.executionInfo;
        // Unlike editing, adding a step is blocked after any completed operation, including a
        // test.
        if (executionInfo.state == RecoveryPlanState.COMPLETE) {
            throwOperationNotAllowed(planInfo);
        }
    }

    public void validateCanDeleteStep(RecoveryPlanInfo planInfo) {
        planNotRunning(planInfo);
    }

    public void validateCanEditStep(RecoveryPlanInfo planInfo, RecoveryStepInfo stepInfo) {
        planNotRunning(planInfo);
        // The step state is compared with the plan state enum. The suspended prompt step is also
        // locked against edits.
        if (stepInfo.state == RecoveryPlanState.COMPLETE ||stepInfo.id.equals(planInfo.executionInfo.promptStepId)) {
            throw new IneligibleRecoveryStepStateException(
                stepInfo.id.toString(), planInfo.id.toString(), stepInfo.state.name());
        }
    }

    public void validateCanMoveStep(RecoveryPlanInfo planInfo) {
        planNotRunning(planInfo);
    }

    protected void planNotRunning(RecoveryPlanInfo planInfo) {
        RecoveryPlanInfo.ExecutionInfo executionInfo = planInfo.executionInfo;
        if (executionInfo.state == RecoveryPlanState.RUNNING) {
            throwOperationNotAllowed(planInfo);
        }
    }

    /**
     * String.valueOf turns a null last operation into the text "null" instead of throwing.
     */
    protected void throwOperationNotAllowed(RecoveryPlanInfo planInfo) {
        throw new RecoveryPlanOperationNotAllowedException(
            planInfo.id.toString(),
            planInfo.executionInfo.state.name(),
            String.valueOf(planInfo.executionInfo.lastOperation));
    }

}
