/*
 * Checks RecoveryPlanStateValidator's rules, which decide from a plan's execution state and its
 * last operation whether edit, delete, test, failover, suspend or cleanup may start. When an
 * operation may not start, the validator throws RecoveryPlanOperationNotAllowedException. Each
 * case builds a plan in which only those two values vary.
 */
package com.vmware.h4.recoveryplan;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;
import com.vmware.h4.exceptions.common.RecoveryPlanOperationNotAllowedException;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class RecoveryPlanStateValidatorTest {

    private final RecoveryPlanStateValidator validator = new RecoveryPlanStateValidator();

    /**
     * Only the state and the last operation vary and every other argument is fixed; lastOperation
     * may be null for a plan that has never run.
     */
    private static RecoveryPlanInfo plan(RecoveryPlanState state, RecoveryPlanOperation lastOperation) {
        return new RecoveryPlanInfo(UUID.randomUUID(), "org1", "plan", "", false, 0,
                new RecoveryPlanInfo.ExecutionInfo(state, lastOperation, null, null, false));
    }

    @Test
    void aRunningPlanCanOnlyBeSuspended() {
        // A running test refuses edit, delete and failover but accepts suspend, while suspend on a
        // plan not yet started is refused.
        RecoveryPlanInfo running = plan(RecoveryPlanState.RUNNING, RecoveryPlanOperation.TEST);

        assertThatThrownBy(() -> validator.validateCanEdit(running))
                .isInstanceOf(RecoveryPlanOperationNotAllowedException.class);
        assertThatThrownBy(() -> validator.validateCanDelete(running))
                .isInstanceOf(RecoveryPlanOperationNotAllowedException.class);
        assertThatThrownBy(() -> validator.validateCanFailover(running))
                .isInstanceOf(RecoveryPlanOperationNotAllowedException.class);
        assertThatCode(() -> validator.validateCanSuspend(running)).doesNotThrowAnyException();
        assertThatThrownBy(() -> validator.validateCanSuspend(plan(RecoveryPlanState.NOT_STARTED, null)))
                .isInstanceOf(RecoveryPlanOperationNotAllowedException.class);
    }

    @Test
    void aCompletedTestStillAllowsFailoverButACompletedFailoverEndsThePlan() {
        // After a completed test, failover and cleanup are allowed but a second test is refused.
        RecoveryPlanInfo tested = plan(RecoveryPlanState.COMPLETE, RecoveryPlanOperation.TEST);
        assertThatCode(() -> validator.validateCanFailover(tested)).doesNotThrowAnyException();
        assertThatCode(() -> validator.validateCanCleanup(tested)).doesNotThrowAnyException();
        assertThatThrownBy(() -> validator.validateCanTest(tested))
                .isInstanceOf(RecoveryPlanOperationNotAllowedException.class);

        // A completed failover refuses failover, edit and cleanup alike.
        RecoveryPlanInfo failedOver = plan(RecoveryPlanState.COMPLETE, RecoveryPlanOperation.FAILOVER);
        assertThatThrownBy(() -> validator.validateCanFailover(failedOver))
                .isInstanceOf(RecoveryPlanOperationNotAllowedException.class);
        assertThatThrownBy(() -> validator.validateCanEdit(failedOver))
                .isInstanceOf(RecoveryPlanOperationNotAllowedException.class);
        assertThatThrownBy(() -> validator.validateCanCleanup(failedOver))
                .isInstanceOf(RecoveryPlanOperationNotAllowedException.class);
    }

    @Test
    void aSuspendedMigrationCannotBeResumedAsATestAndNothingToCleanUpBeforeARun() {
        // Both plans are SUSPENDED with different last operations: a suspended migrate refuses
        // test while a suspended test accepts it, so the last operation decides.
        assertThatThrownBy(() -> validator.validateCanTest(
                plan(RecoveryPlanState.SUSPENDED, RecoveryPlanOperation.MIGRATE)))
                .isInstanceOf(RecoveryPlanOperationNotAllowedException.class);
        assertThatCode(() -> validator.validateCanTest(plan(RecoveryPlanState.SUSPENDED, RecoveryPlanOperation.TEST)))
                .doesNotThrowAnyException();
        // A plan that has never run has nothing to clean up, and its null last operation yields
        // the expected refusal rather than some other exception.
        assertThatThrownBy(() -> validator.validateCanCleanup(plan(RecoveryPlanState.NOT_STARTED, null)))
                .isInstanceOf(RecoveryPlanOperationNotAllowedException.class);
    }
}
