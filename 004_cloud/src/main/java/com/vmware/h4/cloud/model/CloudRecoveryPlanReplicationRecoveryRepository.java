/*
 * Binds the generic replication recovery repository to the cloud recovery entity, adding nothing.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanReplicationRecoveryRepository;

public interface CloudRecoveryPlanReplicationRecoveryRepository
        extends RecoveryPlanReplicationRecoveryRepository<CloudRecoveryPlanReplicationRecoveryEntity> {
}
