/*
 * Lists the four execution states that a recovery plan can be in.
 */
package com.vmware.h4.common.model.recoveryplan;

import io.swagger.annotations.ApiModel;

@ApiModel(description = "Defines possible RecoveryPlan execution states.")
public enum RecoveryPlanState {
    NOT_STARTED,
    RUNNING,
    COMPLETE,
    SUSPENDED
}
