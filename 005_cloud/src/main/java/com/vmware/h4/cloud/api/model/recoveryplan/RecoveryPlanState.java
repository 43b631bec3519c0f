/*
 * Execution states shared by recovery plans and their steps, from not started to complete or
 * suspended.
 */
package com.vmware.h4.cloud.api.model.recoveryplan;

public enum RecoveryPlanState {
    NOT_STARTED,
    RUNNING,
    COMPLETE,
    SUSPENDED
}
