/*
 * Archives finished plan executions as JSON reports and serves the stored reports back.
 * buildReport loads an execution and asks the subclass for its step-to-replication map and its
 * not-started steps, then has toReport assemble the report. saveReport serializes the report,
 * inserts a report row carrying the execution's plan id, times, operation, result and product
 * version, and then deletes the execution. generateAndSaveReportsBulk runs both steps for every
 * execution that has an end time. Report queries combine JPA Specifications for owner, time
 * windows, operation and result with paging and sorting.
 */
package com.vmware.h4.recoveryplan;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanExecutionReportQuery;
import com.vmware.h4.common.model.recoveryplan.report.BaseRecoveryPlanExecutionReport;
import com.vmware.h4.common.model.recoveryplan.report.RecoveryPlanExecutionInfo;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.exceptions.common.NotFoundException;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionEntityBase;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionReportEntityBase;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionReportRepository;
import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionRepository;
import com.vmware.h4.recoveryplan.jpa.RecoveryStepEntityBase;
import com.vmware.h4.version.ProductVersion;
import com.vmware.task.rest.model.ResultWarning;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;

/**
 * RE is the subclass's replication type, and PEE, SE, PERE and PER are its execution, step, report
 * entity and report model types.
 */
@Slf4j
public abstract class RecoveryPlanExecutionReportRepoBase<RE, PEE extends RecoveryPlanExecutionEntityBase,
        SE extends RecoveryStepEntityBase, PERE extends RecoveryPlanExecutionReportEntityBase, PER extends BaseRecoveryPlanExecutionReport> {
    protected static final ObjectMapper mapper = new ObjectMapper();

    /**
     * When a query gives no sort, results come oldest first by execStart.
     */
    protected static final Sort DEFAULT_SORT = Sort.by(Sort.Direction.ASC, "execStart");

    protected abstract PER deserializeReport(String reportJson);

    protected abstract Map<UUID, List<RE>> getStepsToReplicationsMap(UUID planId);

    protected abstract List<SE> findNotStartedSteps(PEE planExecution);

    protected abstract PER toReport(PEE planExecution, List<SE> notStartedSteps,
                                    Map<UUID, List<RE>> stepToReplications);

    protected abstract UUID getPlanId(PEE execution);

    protected abstract UUID getPlanId(PERE report);

    @Autowired
    protected RecoveryPlanExecutionRepository<PEE> executionRepo;

    @Autowired
    protected RecoveryPlanExecutionReportRepository<PERE> reportRepo;

    @Autowired
    protected PagingUtil pagingUtil;

    @Transactional(readOnly = true)
    public PER buildReport(UUID executionId) {
        log.info("Building report for execution {}", executionId);
        // Throws NotFoundException when the execution id is unknown.
        PEE executionEntity = getExecution(executionId);
        Map<UUID, List<RE>> stepToReplications = getStepsToReplicationsMap(getPlanId(executionEntity));
        return toReport(executionEntity, findNotStartedSteps(executionEntity), stepToReplications);
    }

    protected PEE getExecution(UUID executionId) {
        return executionRepo.findById(executionId).orElseThrow(() -> new NotFoundException());
    }

    /**
     * Serialization happens before the insert, so a failure throws IllegalArgumentException and
     * leaves the execution in place. The execution is deleted only after its report row is
     * inserted.
     */
    @Transactional
    public void saveReport(UUID execId, PER report) {
        log.info("Saving report for execution {}", execId);
        PEE execEntity = executionRepo.findById(execId).orElseThrow(NotFoundException::new);

        String reportStr;
        try {
            reportStr = mapper.writeValueAsString(report);
        } catch (JsonProcessingException jpe) {
            throw new IllegalArgumentException("Unable to serialize report");
        }

        // ProductVersion.VERSION is stored with the row and returned later as the report version
        // by toReportInfo.
        reportRepo.insertReport(execId, getPlanId(execEntity), execEntity.getExecStart(), execEntity.getExecEnd(),
                execEntity.getOperation().toString(), execEntity.getResult(), reportStr,
                ProductVersion.VERSION);

        executionRepo.delete(execEntity);
    }

    @Transactional(readOnly = true)
    public PER getExecutionReport(UUID recoveryPlanId, UUID executionReportId) {
        // A report that belongs to a different plan fails exactly like a missing id; only after
        // this check is its JSON read by a separate query.
        reportRepo.findById(executionReportId).filter(re -> recoveryPlanId.equals(getPlanId(re)))
                .orElseThrow(() -> new NotFoundException());

        return deserializeReport(reportRepo.getReportJson(executionReportId));
    }

    @Transactional
    public void deleteOutdatedReports(Date endDate) {
        log.info("Deleting outdated reports with endDate {}", endDate);
        // The cutoff date is passed straight to the repository's delete, which is named for
        // reports ending before it.
        reportRepo.deleteAllBeforeExecEnd(endDate);
    }

    @Transactional
    public void generateAndSaveReportsBulk() {
        // Only executions with a non-null execEnd are archived; running ones stay in place.
        List<UUID> finishedExecutionIds = executionRepo.findAllIdsByExecEndNotNull();

        // buildReport and saveReport are called on this instance, so they run inside this method's
        // transaction; an exception for one id stops the loop.
        finishedExecutionIds.forEach(id -> {
            PER report = buildReport(id);
            saveReport(id, report);
        });
    }

    @Transactional(readOnly = true)
    public QueryResult<RecoveryPlanExecutionInfo> queryRecoveryPlanExecutions(final UUID recoveryPlanId,
                                                                              final RecoveryPlanExecutionReportQuery query,
                                                                              final String owner, final boolean isAdmin) {
        // Sorting, owner and query filters are built first, and the plan id restriction is always
        // added on top of them.
        Sort sort = sortSpec(query);
        Specification<PERE> spec = queryToSpecification(query, owner, isAdmin);
        spec = spec.and(byRecoveryPlanId(recoveryPlanId));

        // limitAndOffset turns limit, offset and sort into a page request, and process maps each
        // entity through toReportInfo.
        return pagingUtil.process(
                reportRepo.findAll(
                        spec,
                        pagingUtil.limitAndOffset(
                                query.limit,
                                query.offset,
                                sort)
                ), query.limit, query.offset, this::toReportInfo
        );
    }

    /**
     * Start and end times are returned as epoch milliseconds taken from the stored dates.
     */
    protected RecoveryPlanExecutionInfo toReportInfo(PERE executionReportEntity) {
        return new RecoveryPlanExecutionInfo(
                executionReportEntity.getId(),
                getPlanId(executionReportEntity),
                executionReportEntity.getExecStart().getTime(),
                executionReportEntity.getExecEnd().getTime(),
                executionReportEntity.getOperation(),
                executionReportEntity.getResult(),
                executionReportEntity.getReportVersion()
        );
    }

    protected long getEndTime(Date endTime) {
        return endTime == null ? System.currentTimeMillis() : endTime.getTime();
    }

    protected long getWaitedOnPrompt(Date promptTime, Date endTime) {
        // For example, a prompt at 2000 ms and an end at 5000 ms gives 3000; with no prompt time
        // the result is 0.
        return promptTime == null ? 0 : getEndTime(endTime) - promptTime.getTime();
    }

    /**
     * A null input gives null; a parse failure is logged and also gives null, so one bad stored
     * value does not fail the caller.
     */
    protected ApiError deserializeError(String errorStr) {
        try {
            if (errorStr == null) {
                return null;
            }

            return mapper.readValue(errorStr, ApiError.class);
        } catch (Exception e) {
            log.error("Failed to deserialize error {}", errorStr);
            return null;
        }
    }

    protected List<ResultWarning> deserializeWarnings(String warningsStr) {
        try {
            if (warningsStr == null) {
                return null;
            }

            // The TypeReference keeps the generic element type, so elements become ResultWarning
            // objects rather than plain maps.
            return mapper.readValue(warningsStr, new TypeReference<List<ResultWarning>>() {
            });
        } catch (Exception e) {
            log.error("Failed to deserialize warnings {}", warningsStr);
            return null;
        }
    }

    // Matches every report; used when no owner restriction applies
    protected final Specification<PERE> SPEC_TRUE_EXECUTION_REPORT = (root, query, builder) ->
            builder.and();

    /**
     * Admins start from a match-all condition and others only see plans they own. Each time bound
     * is applied only when it is present and above 0, so 0 means no bound. Operation and result
     * apply only when they are not blank.
     */
    protected Specification<PERE> queryToSpecification(RecoveryPlanExecutionReportQuery query, String owner, boolean isAdmin) {
        Specification<PERE> specs;
        if (isAdmin) {
            specs = Specification.where(SPEC_TRUE_EXECUTION_REPORT);
        } else {
            specs = Specification.where(byOwnerExecution(owner));
        }

        if (query.execStartBefore.isPresent() && query.execStartBefore.get() > 0) {
            specs = specs.and(byExecStartBefore(query.execStartBefore.get()));
        }

        if (query.execStartAfter.isPresent() && query.execStartAfter.get() > 0) {
            specs = specs.and(byExecStartAfter(query.execStartAfter.get()));
        }

        if (query.execEndBefore.isPresent() && query.execEndBefore.get() > 0) {
            specs = specs.and(byExecEndBefore(query.execEndBefore.get()));
        }

        if (query.execEndAfter.isPresent() && query.execEndAfter.get() > 0) {
            specs = specs.and(byExecEndAfter(query.execEndAfter.get()));
        }

        if (ObjectUtil.isNotBlank(query.operation)) {
            specs = specs.and(byOperation(query.operation.get()));
        }

        if (ObjectUtil.isNotBlank(query.result)) {
            specs = specs.and(byResult(query.result.get()));
        }

        return specs;
    }

    protected Specification<PERE> byRecoveryPlanId(UUID recoveryPlanId) {
        // Reaches the plan through the report's plan association and compares its id.
        return (root, query, builder) ->
                builder.equal(root.get("plan").get("id"), recoveryPlanId);
    }

    protected Specification<PERE> byOwnerExecution(String owner) {
        // Both sides are lower-cased, so an owner of "Admin" matches "admin".
        return (root, query, builder) ->
                builder.equal(builder.lower(root.get("plan").get("owner")), owner.toLowerCase());
    }

    protected Specification<PERE> byExecStartBefore(Long execStartBefore) {
        // The bound is inclusive; the millisecond value is converted to a Date before the
        // comparison.
        return (root, query, builder) ->
                builder.lessThanOrEqualTo(root.get("execStart"), new Date(execStartBefore));
    }

    protected Specification<PERE> byExecStartAfter(Long execStartAfter) {
        return (root, query, builder) ->
                builder.greaterThanOrEqualTo(root.get("execStart"), new Date(execStartAfter));
    }

    protected Specification<PERE> byExecEndBefore(Long execEndBefore) {
        return (root, query, builder) ->
                builder.lessThanOrEqualTo(root.get("execEnd"), new Date(execEndBefore));
    }

    protected Specification<PERE> byExecEndAfter(Long execEndAfter) {
        return (root, query, builder) ->
                builder.greaterThanOrEqualTo(root.get("execEnd"), new Date(execEndAfter));
    }

    protected Specification<PERE> byOperation(String operation) {
        // Case-insensitive match, so "failover" matches a stored "FAILOVER".
        return (root, query, builder) ->
                builder.equal(builder.lower(root.get("operation")), operation.toLowerCase());
    }

    protected Specification<PERE> byResult(String result) {
        return (root, query, builder) ->
                builder.equal(builder.lower(root.get("result")), result.toLowerCase());
    }

    protected Sort sortSpec(RecoveryPlanExecutionReportQuery query) {
        // Without a sort list the default applies; otherwise each entry becomes one order, in the
        // sequence given.
        return query.sort.map(sortingInfos ->
                Sort.by(buildOrders(sortingInfos)))
                .orElse(DEFAULT_SORT
                );
    }

    protected List<Sort.Order> buildOrders(List<SortingInfo> sortingInfos) {
        // Any direction other than DESC, null included, sorts ascending.
        return sortingInfos.stream().map(sortingInfo ->
                new Sort.Order(
                        sortingInfo.direction == SortingInfo.Direction.DESC ?
                                Sort.Direction.DESC :
                                Sort.Direction.ASC,
                        sortingInfo.field))
                .collect(Collectors.toList());
    }
}
