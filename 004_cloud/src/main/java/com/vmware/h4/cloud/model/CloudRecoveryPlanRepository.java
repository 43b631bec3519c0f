/*
 * Adds two dataEngine queries to the generic RecoveryPlanEntity repository.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanRepository;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface CloudRecoveryPlanRepository
        extends RecoveryPlanRepository<RecoveryPlanEntity> {

    /**
     * Compares the plan's dataEngine with 'H4DM'; the result is empty when no plan matches the id.
     */
    @Query("select 'H4DM' = rp.dataEngine from RecoveryPlanEntity rp where rp.id = ?1")
    Optional<Boolean> isDmBasedPlan(final UUID planId);

    /**
     * Sets dataEngine only while it is null, so this call never overwrites a stored value.
     */
    @Modifying
    @Query("update RecoveryPlanEntity rp set rp.dataEngine = ?2 where rp.id = ?1 and rp.dataEngine is null")
    void setDataEngine(UUID planId, DataEngine dataEngine);
}
