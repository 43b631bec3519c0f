/*
 * Kinds of operation a recovery plan can run: test, failover, migrate or cleanup.
 */
package com.vmware.h4.cloud.api.model.recoveryplan;

public enum RecoveryPlanOperation {
    TEST,
    FAILOVER,
    MIGRATE,
    CLEANUP
}
