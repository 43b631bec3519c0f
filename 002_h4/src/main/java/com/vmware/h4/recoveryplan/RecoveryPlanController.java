/*
 * Exposes the recovery-plan REST endpoints and turns each request into a call on the injected
 * services after a few checks of its own. Plan and step reads and changes, scheduling, cloning,
 * test, failover, migrate, cleanup and validation go to RecoveryPlanService, while execution
 * listings and reports go to RecoveryPlanExecutionReportService. Sort strings are parsed by
 * SortingUtil against a whitelist of fields, then packed with the other optional filters into a
 * query object. Downloading an HTML report needs two calls in order: a POST that issues a cookie
 * bound to the execution id, then a GET that presents that cookie. The GET checks the cookie,
 * renders the report through a template chosen by the subclass and posts an event on both success
 * and failure.
 */
package com.vmware.h4.recoveryplan;

import static java.lang.System.currentTimeMillis;
import static org.springframework.http.HttpStatus.ACCEPTED;
import static org.springframework.http.HttpStatus.NO_CONTENT;
import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.PATCH;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static com.vmware.h4.common.api.validation.RecoveryType.FAILOVER;
import static com.vmware.h4.common.api.validation.RecoveryType.MIGRATE;
import static com.vmware.h4.common.api.validation.RecoveryType.TEST_FAILOVER;
import static com.vmware.h4.common.model.recoveryplan.RecoveryPlanExecutionReportQuery.EXECUTIONS_SUPPORTED_SORTING_FIELDS;
import static com.vmware.h4.common.model.recoveryplan.RecoveryPlanQuery.PLAN_SUPPORTED_SORTING_FIELDS;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.annotation.RequestMappingUntilVer46;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.api.diagnostics.DownloadCookie;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.controller.H4BaseController;
import com.vmware.h4.common.event.BaseManagementEventsService;
import com.vmware.h4.common.jpa.SortingUtil;
import com.vmware.h4.common.model.recoveryplan.NewRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanCloneSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanExecutionReportQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepQuery;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepSettings;
import com.vmware.h4.common.model.recoveryplan.UpdateRecoveryPlanSettings;
import com.vmware.h4.common.model.recoveryplan.report.BaseRecoveryPlanExecutionReport;
import com.vmware.h4.common.model.recoveryplan.report.RecoveryPlanExecutionInfo;
import com.vmware.h4.common.model.recoveryplan.validation.RecoveryPlanValidationResult;
import com.vmware.h4.common.util.DownloadCookieUtil;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.exceptions.common.InvalidRecoveryTypeException;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;
import com.vmware.h4.templeterenderer.VelocityTemplateRendererBase;
import com.vmware.task.rest.model.ApiTask;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Abstract and generic in the report type PER, so a subclass fixes which report class the
 * execution service returns and supplies the report template name; every handler here is inherited
 * unchanged.
 */
@Api(tags = "recovery-plans")
public abstract class RecoveryPlanController<PER extends BaseRecoveryPlanExecutionReport> extends H4BaseController {

	private static final Logger log = LoggerFactory.getLogger(RecoveryPlanController.class);

	/**
	 * Four placeholders, filled in order by reportFileName with the shortened plan name, plan id,
	 * operation and execution id.
	 */
	private static final String REPORT_FILE_NAME_PATTERN = "%s-%s-%s-report-%s.html";

	@Autowired
	protected RecoveryPlanService recoveryPlanService;

	/**
	 * Typed by PER, so getRecoveryPlanExecutionReport can return the subclass's report type
	 * without a cast.
	 */
	@Autowired
	protected RecoveryPlanExecutionReportService<PER> recoveryPlanExecutionService;

	/**
	 * Used as a pair: generateCookie when the cookie is issued, validateCookie when the report is
	 * downloaded, both keyed by the execution id string.
	 */
	@Autowired
	protected DownloadCookieUtil downloadCookieUtil;

	/**
	 * Writes the HTML report straight to the servlet response writer, using the template named by
	 * planExecutionReportTemplateName.
	 */
	@Autowired
	protected VelocityTemplateRendererBase templateRenderer;

	@Autowired
	protected SortingUtil sortingUtil;

	/**
	 * Receives one event for every report download attempt, whether it succeeded or failed.
	 */
	@Autowired
	protected BaseManagementEventsService eventsService;

	@ApiOperation(nickname = "create-recovery-plans", value = "${recoveryPlan.create.summary}", notes = "${recoveryPlan.create.notes}")
	@RequestMapping(method = POST, value = "/recovery-plans")
	public RecoveryPlanInfo createRecoveryPlan(@Validated @RequestBody NewRecoveryPlanSettings settings) {
		// A null time means no scheduled sync was requested and passes through. A time earlier
		// than now is rejected, and a time equal to now is accepted. For example, with now at
		// 1000, a value of 999 throws BadUserInput and 1000 reaches the service.
		if (settings.scheduledSyncTime != null && settings.scheduledSyncTime < currentTimeMillis()) {
			log.error("scheduledSyncTime must be in the future");
			throw new BadUserInput("scheduledSyncTime", settings.scheduledSyncTime.toString());
		}
		return recoveryPlanService.createRecoveryPlan(settings);
	}

	@ApiOperation(nickname = "get-recovery-plans", value = "${recoveryPlan.query.summary}", notes = "${recoveryPlan.query.notes}")
	@RequestMapping(method = GET, value = "/recovery-plans")
	public QueryResult<RecoveryPlanInfo> queryRecoveryPlans(
			@RequestParam @ApiParam(value = "Display name of recovery plan.", example = "Recovery Plan 1") Optional<String> displayName,
			@RequestParam @ApiParam(value = "Description of recovery plan.", example = "Plain Text") Optional<String> description,
			@RequestParam @ApiParam(value = "Owner of the recovery plan.", example = "admin1") Optional<String> owner,
			@RequestParam @ApiParam(value = "Fields to sort by.", example = "owner") Optional<String> sort,
			@RequestParam @ApiParam(value = "Limit of query.", example = "100") Optional<Integer> limit,
			@RequestParam @ApiParam(value = "Offset of query.", example = "0") Optional<Integer> offset) {
		// Stays empty when the sort parameter is absent or blank, so the service then gets no
		// sorting. Otherwise the string is parsed, and only fields listed in
		// PLAN_SUPPORTED_SORTING_FIELDS are allowed.
		Optional<List<SortingInfo>> sortInfo = Optional.empty();
		if (ObjectUtil.isNotBlank(sort)) {
			sortInfo = Optional.of(sortingUtil.sortingInfo(sort.get(), PLAN_SUPPORTED_SORTING_FIELDS));
		}
		// Absent filters, limit and offset are passed on as empty Optionals, so the query object
		// and the service decide what the defaults are.
		RecoveryPlanQuery query = new RecoveryPlanQuery(displayName, description, owner, sortInfo, limit, offset);
		return recoveryPlanService.queryRecoveryPlans(query);
	}

	@ApiOperation(nickname = "get-recovery-plan", value = "${recoveryPlan.get.summary}", notes = "${recoveryPlan.get.notes}")
	@RequestMapping(method = GET, value = "/recovery-plans/{recoveryPlanId}")
	public RecoveryPlanInfo getRecoveryPlan(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId) {
		return recoveryPlanService.getRecoveryPlan(recoveryPlanId);
	}

	@ApiOperation(nickname = "update-recovery-plan", value = "${recoveryPlan.update.summary}", notes = "${recoveryPlan.update.notes}")
	@RequestMapping(method = PATCH, value = "/recovery-plans/{recoveryPlanId}")
	public RecoveryPlanInfo updateRecoveryPlan(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@Validated @RequestBody UpdateRecoveryPlanSettings settings) {
		return recoveryPlanService.updateRecoveryPlan(recoveryPlanId, settings);
	}

	@ApiOperation(nickname = "delete-recovery-plan", value = "${recoveryPlan.delete.summary}", notes = "${recoveryPlan.delete.notes}")
	@RequestMapping(method = DELETE, value = "/recovery-plans/{recoveryPlanId}")
	@ResponseStatus(NO_CONTENT)
	public void deleteRecoveryPlan(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId) {
		recoveryPlanService.deleteRecoveryPlan(recoveryPlanId);
	}

	@ApiOperation(nickname = "schedule-recovery-plan-sync", value = "${recoveryPlan.scheduleSync.summary}", notes = "${recoveryPlan.scheduleSync.notes}")
	@RequestMapping(method = POST, value = "/recovery-plans/{recoveryPlanId}/schedule-sync")
	public RecoveryPlanInfo scheduleRecoveryPlan(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@RequestParam @ApiParam(value = "Scheduled sync time.", example = "1684249590398") Long scheduledSyncTime) {
		// The && binds tighter than ||, so the rule reads: reject null, or reject a past time that
		// is not zero. Zero is accepted even though it lies in the past. For example, with now at
		// 1000, null and 500 are rejected, while 0, 1000 and 2000 reach scheduleSync.
		if (scheduledSyncTime == null || scheduledSyncTime < currentTimeMillis() && scheduledSyncTime != 0) {
			log.error("Failed schedule sync for recovery plan {}. Invalid scheduledSyncTime {}.", recoveryPlanId,
					scheduledSyncTime);
			// A null time is reported as a null value, not the text "null", because the Optional
			// maps only a present Long to its string.
			throw new BadUserInput("scheduledSyncTime", Optional.ofNullable(scheduledSyncTime)
					.map(st -> st.toString())
					.orElse(null));
		}
		return recoveryPlanService.scheduleSync(recoveryPlanId, scheduledSyncTime);
	}

	/**
	 * Passes the ownership-change settings straight to the service and returns the updated plan
	 * info.
	 */
	public RecoveryPlanInfo chownRecoveryPlan(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@Validated @RequestBody ChownSettings settings) {
		return recoveryPlanService.chownRecoveryPlan(recoveryPlanId, settings);
	}

	@ApiOperation(nickname = "clone-recovery-plan", value = "${recoveryPlan.clone.summary}", notes = "${recoveryPlan.clone.notes}")
	@RequestMapping(method = RequestMethod.POST, value = "/recovery-plans/{recoveryPlanId}/clone")
	public RecoveryPlanInfo cloneRecoveryPlan(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@Validated @RequestBody RecoveryPlanCloneSettings cloneSettings) {
		return recoveryPlanService.cloneRecoveryPlan(recoveryPlanId, cloneSettings);
	}

	@ApiOperation(nickname = "add-recovery-plan-step", value = "${recoveryPlan.step.create.summary}", notes = "${recoveryPlan.step.create.notes}")
	@RequestMapping(method = POST, value = "/recovery-plans/{recoveryPlanId}/steps")
	public RecoveryStepInfo addRecoveryStep(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@Validated @RequestBody RecoveryStepSettings settings) {
		return recoveryPlanService.addRecoveryStep(recoveryPlanId, settings);
	}

	@ApiOperation(nickname = "get-recovery-plan-steps", value = "${recoveryPlan.step.summary}", notes = "${recoveryPlan.step.notes}")
	@RequestMapping(method = GET, value = "/recovery-plans/{recoveryPlanId}/steps")
	public QueryResult<RecoveryStepInfo> queryRecoverySteps(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@RequestParam @ApiParam(value = "Limit of the query.", example = "100") Optional<Integer> limit,
			@RequestParam @ApiParam(value = "Offset of the query.", example = "0") Optional<Integer> offset) {
		// Limit and offset are the only step query inputs, and the owning plan id is passed to the
		// service apart from the query.
		RecoveryStepQuery query = new RecoveryStepQuery(limit, offset);
		return recoveryPlanService.queryRecoverySteps(recoveryPlanId, query);
	}

	@ApiOperation(nickname = "get-recovery-plan-step", value = "${recoveryPlan.stepDetails.summary}", notes = "${recoveryPlan.stepDetails.notes}")
	@RequestMapping(method = GET, value = "/recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}")
	public RecoveryStepInfo getRecoveryStep(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@PathVariable @ApiParam(value = "ID of the recovery step.", example = "112f9661-ebec-45ad-875b-18e2e3f9e39b") UUID recoveryStepId) {
		return recoveryPlanService.getRecoveryStep(recoveryPlanId, recoveryStepId);
	}

	@ApiOperation(nickname = "update-recovery-plan-step", value = "${recoveryPlan.step.update.summary}", notes = "${recoveryPlan.step.update.notes}")
	@RequestMapping(method = PATCH, value = "/recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}")
	public RecoveryStepInfo updateRecoveryStep(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@PathVariable @ApiParam(value = "ID of the recovery step.", example = "112f9661-ebec-45ad-875b-18e2e3f9e39b") UUID recoveryStepId,
			@Validated @RequestBody RecoveryStepSettings settings) {
		return recoveryPlanService.updateRecoveryStep(recoveryPlanId, recoveryStepId, settings);
	}

	@ApiOperation(nickname = "reorder-recovery-plan-step", value = "${recoveryPlan.step.move.summary}", notes = "${recoveryPlan.step.move.notes}")
	@RequestMapping(method = POST, value = "/recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}/move")
	public RecoveryStepInfo moveRecoveryStep(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@PathVariable @ApiParam(value = "ID of the recovery step.", example = "112f9661-ebec-45ad-875b-18e2e3f9e39b") UUID recoveryStepId,
			@RequestParam @ApiParam(value = "New sequence number.", example = "5") Integer newSequence) {
		// A missing sequence number is rejected here, and the plan and step ids are logged, before
		// the service is ever called.
		if (newSequence == null) {
			log.error("Failed to move recovery step {} of recovery plan {}. The sequence number is required for the move of a recovery step.",
					recoveryStepId, recoveryPlanId);
			throw new BadUserInput("newSequence", null);
		}
		return recoveryPlanService.moveRecoveryStep(recoveryPlanId, recoveryStepId, newSequence);
	}

	@ApiOperation(nickname = "delete-recovery-plan-step", value = "${recoveryPlan.step.delete.summary}", notes = "${recoveryPlan.step.delete.notes}")
	@RequestMapping(method = DELETE, value = "/recovery-plans/{recoveryPlanId}/steps/{recoveryStepId}")
	@ResponseStatus(NO_CONTENT)
	public void deleteRecoveryStep(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@PathVariable @ApiParam(value = "ID of the recovery step.", example = "112f9661-ebec-45ad-875b-18e2e3f9e39b") UUID recoveryStepId) {
		recoveryPlanService.deleteRecoveryStep(recoveryPlanId, recoveryStepId);
	}

	/**
	 * Takes no request body and always sends settings built with false, so callers of this mapping
	 * cannot choose failover settings. The newer mapping on the same path accepts a body.
	 */
	@RequestMappingUntilVer46(method = POST, value = "/recovery-plans/{recoveryPlanId}/test")
	@ResponseStatus(ACCEPTED)
	public ApiTask<RecoveryPlanInfo> testRecoveryPlanUntilVer46(@PathVariable UUID recoveryPlanId) {
		return recoveryPlanService.testRecoveryPlan(recoveryPlanId, new RecoveryPlanFailoverSettings(false));
	}

	/**
	 * Answers 202 Accepted and returns an ApiTask, so the test run is tracked through that task
	 * and not in this response.
	 */
	@ApiOperation(nickname = "test-recovery-plan", value = "${recoveryPlan.test.summary}", notes = "${recoveryPlan.test.notes}")
	@RequestMappingVer47Plus(method = POST, value = "/recovery-plans/{recoveryPlanId}/test")
	@ResponseStatus(ACCEPTED)
	public ApiTask<RecoveryPlanInfo> testRecoveryPlan(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@Validated @RequestBody RecoveryPlanFailoverSettings testSettings) {
		return recoveryPlanService.testRecoveryPlan(recoveryPlanId, testSettings);
	}

	/**
	 * Like the older test mapping, it takes no body and uses fixed settings built with false.
	 */
	@RequestMappingUntilVer46(method = POST, value = "/recovery-plans/{recoveryPlanId}/failover")
	@ResponseStatus(ACCEPTED)
	public ApiTask<RecoveryPlanInfo> failoverRecoveryPlanUntilerV46(@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId) {
		return recoveryPlanService.failoverRecoveryPlan(recoveryPlanId, new RecoveryPlanFailoverSettings(false));
	}

	@ApiOperation(nickname = "failover-recovery-plan", value = "${recoveryPlan.failover.summary}", notes = "${recoveryPlan.failover.notes}")
	@RequestMappingVer47Plus(method = POST, value = "/recovery-plans/{recoveryPlanId}/failover")
	@ResponseStatus(ACCEPTED)
	public ApiTask<RecoveryPlanInfo> failoverRecoveryPlan(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@Validated @RequestBody RecoveryPlanFailoverSettings failoverSettings) {
		return recoveryPlanService.failoverRecoveryPlan(recoveryPlanId, failoverSettings);
	}

	/**
	 * Shares the /test path with the test endpoints but uses DELETE, which starts cleanup of a
	 * test run as a task.
	 */
	@ApiOperation(nickname = "cleanup-failover-test-recovery-plan", value = "${recoveryPlan.testCleanup.summary}", notes = "${recoveryPlan.testCleanup.notes}")
	@RequestMapping(method = DELETE, value = "/recovery-plans/{recoveryPlanId}/test")
	@ResponseStatus(ACCEPTED)
	public ApiTask<RecoveryPlanInfo> testCleanupRecoveryPlan(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId) {
		return recoveryPlanService.testCleanupRecoveryPlan(recoveryPlanId);
	}

	/**
	 * Older migrate mapping; the settings are fixed to those built with false, as in the other
	 * older mappings.
	 */
	@RequestMappingUntilVer46( method = POST, value = "/recovery-plans/{recoveryPlanId}/migrate")
	@ResponseStatus(ACCEPTED)
	public ApiTask<RecoveryPlanInfo> migrateRecoveryPlanUntilVer46(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId) {
		return recoveryPlanService.migrateRecoveryPlan(recoveryPlanId, new RecoveryPlanFailoverSettings(false));
	}

	@ApiOperation(nickname = "migrate-recovery-plan", value = "${recoveryPlan.migrate.summary}", notes = "${recoveryPlan.migrate.notes}")
	@RequestMappingVer47Plus( method = POST, value = "/recovery-plans/{recoveryPlanId}/migrate")
	@ResponseStatus(ACCEPTED)
	public ApiTask<RecoveryPlanInfo> migrateRecoveryPlan(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@Validated @RequestBody RecoveryPlanFailoverSettings migrateSettings) {
		return recoveryPlanService.migrateRecoveryPlan(recoveryPlanId, migrateSettings);
	}

	@ApiOperation(nickname = "suspend-recovery-plan", value = "${recoveryPlan.suspend.summary}", notes = "${recoveryPlan.suspend.notes}")
	@RequestMapping(method = POST, value = "/recovery-plans/{recoveryPlanId}/suspend")
	@ResponseStatus(NO_CONTENT)
	public void suspendRecoveryPlan(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId) {
		// The suspend call returns nothing, so the endpoint answers 204 No Content.
		recoveryPlanService.suspendPlanExecution(recoveryPlanId);
	}

	/**
	 * Delegates to the execution service and returns the subclass's report type PER as is.
	 */
	public PER getRecoveryPlanExecutionReport(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@PathVariable @ApiParam(value = "ID of the execution.", example = "112f9661-ebec-45ad-875b-18e2e3f9e39b") UUID executionId) {
		return recoveryPlanExecutionService.getRecoveryPlanExecutionReport(recoveryPlanId, executionId);
	}

	@ApiOperation(nickname = "recovery-plan-executions", value = "${recoveryPlan.executions.summary}", notes = "${recoveryPlan.executions.notes}")
	@RequestMapping(method = GET, value = "/recovery-plans/{recoveryPlanId}/executions")
	public QueryResult<RecoveryPlanExecutionInfo> queryRecoveryPlanExecutions(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@RequestParam @ApiParam(value = "Execution start before time.", example = "1684249785397") Optional<Long> execStartBefore,
			@RequestParam @ApiParam(value = "Execution start after time.", example = "1684249785397") Optional<Long> execStartAfter,
			@RequestParam @ApiParam(value = "Execution end before time.", example = "1684249785397") Optional<Long> execEndBefore,
			@RequestParam @ApiParam(value = "Execution end after time.", example = "1684249785397") Optional<Long> execEndAfter,
			@RequestParam @ApiParam(value = "Result.", example = "result") Optional<String> result,
			@RequestParam @ApiParam(value = "Operation.", example = "operation") Optional<String> operation,
			@RequestParam @ApiParam(value = "Sort criteria.", example = "operation") Optional<String> sort,
			@RequestParam @ApiParam(value = "Limit of query.", example = "100") Optional<Integer> limit,
			@RequestParam @ApiParam(value = "Offset of query.", example = "0") Optional<Integer> offset) {
		// Same sort handling as queryRecoveryPlans, but checked against the fields allowed for
		// executions.
		Optional<List<SortingInfo>> sortInfo = Optional.empty();
		if (ObjectUtil.isNotBlank(sort)) {
			sortInfo = Optional.of(sortingUtil.sortingInfo(sort.get(), EXECUTIONS_SUPPORTED_SORTING_FIELDS));
		}
		// Time bounds are epoch milliseconds, like the examples. Each absent filter is passed as
		// an empty Optional and left for the query and service to interpret.
		RecoveryPlanExecutionReportQuery query = new RecoveryPlanExecutionReportQuery(execStartBefore, execStartAfter,
				execEndBefore, execEndAfter, result, operation, sortInfo, limit, offset);
		return recoveryPlanExecutionService.queryRecoveryPlanExecutions(recoveryPlanId, query);
	}

	/**
	 * The params entry makes this mapping match only requests that carry a cookie parameter. The
	 * produces list holds the plain HTML type and the vendor HTML media types, all UTF-8.
	 */
	@ApiOperation(
			nickname = "recovery-plan-download-report",
			value = "${recoveryPlan.execution.downloadReport.summary}",
			notes = "${recoveryPlan.execution.downloadReport.notes}")
	@RequestMapping(
			method = { GET },
			value = "/recovery-plans/{recoveryPlanId}/executions/{executionId}/report",
			produces = { "text/html;charset=UTF-8", "text/vnd.vmware.h4-v4.5+html;charset=UTF-8",
					"text/vnd.vmware.h4-v4.6+html;charset=UTF-8", "text/vnd.vmware.h4-v4.7+html;charset=UTF-8" },
			params = { "cookie" })
	public void recoveryPlanExecutionReportHtml(
			HttpServletResponse response,
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@PathVariable @ApiParam(value = "ID of the execution.", example = "112f9661-ebec-45ad-875b-18e2e3f9e39b") UUID executionId,
			@RequestParam @ApiParam(value = "The single-use authentication cookie.", example = "cookie") String cookie) {
		// Declared before the try so the catch block can pass on whatever report was loaded. It is
		// still null if cookie validation or the report lookup failed.
		BaseRecoveryPlanExecutionReport report = null;
		try {
			// The cookie is checked against the same execution id string that
			// generateRecoveryPlanExecutionReportCookie used when issuing it. A failure here skips
			// the lookup and rendering and goes straight to the catch.
			downloadCookieUtil.validateCookie(cookie, executionId.toString());
			report = recoveryPlanExecutionService.getRecoveryPlanExecutionReport(recoveryPlanId, executionId);
			// The content type and file name are set before rendering because response headers
			// cannot change once the writer has started sending the body. The name and operation
			// must be non-null, since reportFileName lowercases both.
			prepareDownloadHttpResponse(response, "text/html;charset=UTF-8", reportFileName(report.planName,
					report.planId, report.operation, report.executionId));
			// The report is streamed into the response writer, so the method returns void and
			// Spring has no return value to convert.
			templateRenderer.render(planExecutionReportTemplateName(), report, getResponseWriter(response));
			// The copy is effectively final, which lets the lambda capture it; report itself is
			// assigned twice and cannot be captured.
			BaseRecoveryPlanExecutionReport executionReport = report;
			// A null exception marks a successful download. postEvent receives a lambda that
			// builds the event, not a finished event.
			eventsService.postEvent(() -> eventsService.buildRecoveryPlanExecutionReportEvent(recoveryPlanId,
					executionId, executionReport, null));
		} catch (Exception e) {
			// Holds null when the failure happened before the report was loaded, so the failure
			// event is built without report details.
			BaseRecoveryPlanExecutionReport executionReport = report;
			eventsService.postEvent(() -> eventsService.buildRecoveryPlanExecutionReportEvent(recoveryPlanId,
					executionId, executionReport, e));
			// The original exception is rethrown after the failure event is posted, so the client
			// still sees the error response.
			throw e;
		}
	}

	@ApiOperation(
			nickname = "recovery-plan-execution-cookie",
			value = "${recoveryPlan.execution.generateCookie.summary}",
			notes = "${recoveryPlan.execution.generateCookie.notes}")
	@RequestMapping(
			method = { POST },
			value = "/recovery-plans/{recoveryPlanId}/executions/{executionId}/report")
	public DownloadCookie generateRecoveryPlanExecutionReportCookie(
			@PathVariable @ApiParam(value = "ID of the recovery plan.", example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
			@PathVariable @ApiParam(value = "ID of the execution.", example = "112f9661-ebec-45ad-875b-18e2e3f9e39b") UUID executionId) {
		// The result is discarded. The call is made so that any exception it throws for this plan
		// id stops the request before a cookie is issued.
		recoveryPlanService.getRecoveryPlan(recoveryPlanId);
		// The cookie is bound only to the execution id; the plan id plays no part in it.
		return downloadCookieUtil.generateCookie(executionId.toString());
	}

	/**
	 * Builds the download file name. For example, plan name "Nightly Recovery Plan A" with
	 * operation "FAILOVER" gives "nightly recover-<planId>-failover-report-<executionId>.html",
	 * because only the first 15 characters of the name are kept and both texts are lowercased. The
	 * UUIDs appear in their standard string form.
	 */
	protected String reportFileName(String recoveryPlanName, UUID recoveryPlanId, String operation, UUID executionId) {
		return String.format(
				REPORT_FILE_NAME_PATTERN,
				StringUtils.left(recoveryPlanName, 15).toLowerCase(),
				recoveryPlanId,
				operation.toLowerCase(),
				executionId);
	}

	@RequestMappingVer47Plus(method = POST, value = "/recovery-plans/{recoveryPlanId}/validate/{recoveryType}")
	public ApiTask<RecoveryPlanValidationResult> validateRecoveryPlan(@PathVariable UUID recoveryPlanId, @PathVariable String recoveryType) {
		// The match is exact and case-sensitive against the three enum constant names, so
		// "failover" is rejected. Checking here means an unknown type raises
		// InvalidRecoveryTypeException before valueOf is reached, instead of the
		// IllegalArgumentException that valueOf would throw.
		if (!FAILOVER.name().equals(recoveryType) && !TEST_FAILOVER.name().equals(recoveryType) && !MIGRATE.name().equals(recoveryType)) {
			throw new InvalidRecoveryTypeException(recoveryType);
		}
		return recoveryPlanService.validateRecoveryPlan(recoveryPlanId, RecoveryType.valueOf(recoveryType));
	}

	/**
	 * Supplies the template that recoveryPlanExecutionReportHtml renders the report with, so each
	 * subclass controls the report layout.
	 */
	protected abstract String planExecutionReportTemplateName();
}
