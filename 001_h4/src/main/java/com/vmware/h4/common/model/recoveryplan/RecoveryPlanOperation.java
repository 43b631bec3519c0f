/*
 * Names the four operations that apply to a recovery plan.
 */
package com.vmware.h4.common.model.recoveryplan;

import io.swagger.annotations.ApiModel;

@ApiModel(description = "Represents the operations of a recovery plan.")
public enum RecoveryPlanOperation {
    TEST,
    FAILOVER,
    MIGRATE,
    CLEANUP,
}
