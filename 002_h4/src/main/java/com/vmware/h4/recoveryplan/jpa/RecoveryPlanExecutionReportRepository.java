/*
 * Declares the generic Spring Data repository for execution report entities; @NoRepositoryBean
 * stops Spring from instantiating this interface itself, so a subinterface must bind E. Writes go
 * through a native insert that casts the body to json, reads unwrap the stored JSON as text, and
 * cleanup deletes by end time in bulk.
 */
package com.vmware.h4.recoveryplan.jpa;

import java.util.Date;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Recovery Plan execution report repository, intended to be extended and parametrized by application.
 */
@NoRepositoryBean
public interface RecoveryPlanExecutionReportRepository<E extends RecoveryPlanExecutionReportEntityBase>
        extends JpaRepository<E, UUID>, JpaSpecificationExecutor<E> {

    @Modifying
    @Query(
            value = "insert into rp_execution_report(" +
                    "id, plan_id, exec_start, exec_end, operation, result, report, report_version) " +
                    " values (?1, ?2, ?3, ?4, ?5, ?6, cast(?7 as json), ?8)",
            nativeQuery = true)
    int insertReport(
            UUID id,
            UUID planId,
            Date execStart,
            Date execEnd,
            String operation,
            String result,
            String report,
            String reportVersion);

    /**
     * The PostgreSQL #>> operator with the empty path '{}' returns the whole stored JSON value as
     * text; when no row matches the id, the result is null.
     */
    @Query(value = "select r.report #>> '{}' from rp_execution_report r where r.id = ?1",
            nativeQuery = true)
    String getReportJson(UUID id);

    /**
     * The cutoff is inclusive (<=), and rows whose execEnd is null never match; as a JPQL bulk
     * delete, it bypasses entities already loaded in the persistence context.
     */
    @Modifying
    @Query("delete from #{#entityName} report where report.execEnd <= ?1")
    void deleteAllBeforeExecEnd(Date execEnd);

}
