/*
 * Spring Data repository for replication recovery records, declaring nothing beyond the shared
 * base interface.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanReplicationRecoveryRepository;

public interface ManagerRecoveryPlanReplicationRecoveryRepository extends RecoveryPlanReplicationRecoveryRepository<ManagerRecoveryPlanReplicationRecoveryEntity> {
}
