/*
 * Exposes the cloud-side recovery-plan REST endpoints on top of the generic
 * RecoveryPlanController, typed to the cloud execution report. The query endpoint turns optional
 * request filters and a sort string into a CloudRecoveryPlanQuery and hands it to the inherited
 * recoveryPlanService. The report and chown endpoints add this controller's mapping and API
 * documentation, then delegate unchanged to the superclass.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.model.recoveryplan.CloudRecoveryPlanQuery;
import com.vmware.h4.cloud.api.model.recoveryplan.report.CloudRecoveryPlanExecutionReport;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;
import com.vmware.h4.recoveryplan.RecoveryPlanController;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@H4RequestMapping
@Api(tags = {"recovery-plans"})
public class CloudRecoveryPlanController extends RecoveryPlanController<CloudRecoveryPlanExecutionReport> {

    // The params = "dataEngine" condition means Spring selects this handler only when the request
    // carries a dataEngine parameter; a GET /recovery-plans without it does not match here.
    @ApiOperation(nickname = "cloud-recovery-plans", value = "${recoveryPlan.query.summary}", notes = "${recoveryPlan.query.notes}")
    @H4RequestMapping(method = RequestMethod.GET, value = "/recovery-plans", params = "dataEngine")
    public QueryResult<RecoveryPlanInfo> cloudQueryRecoveryPlans(
            @RequestParam @ApiParam(example = "Recovery Plan 1") Optional<String> displayName,
            @RequestParam @ApiParam(example = "Plain Text") Optional<String> description,
            @RequestParam @ApiParam(example = "admin1") Optional<String> owner,
            @RequestParam @ApiParam(example = "hbrsrv") Optional<String> dataEngine,
            @RequestParam @ApiParam(example = "displayName") Optional<String> sort,
            @RequestParam @ApiParam(example = "100") Optional<Integer> limit,
            @RequestParam @ApiParam(example = "0") Optional<Integer> offset) {

        // Sorting stays empty unless a sort value is given that ObjectUtil.isNotBlank accepts; for
        // example sort=displayName is parsed into SortingInfo entries, restricted to the fields
        // listed in PLAN_SUPPORTED_SORTING_FIELDS.
        Optional<List<SortingInfo>> sortInfo = Optional.empty();
        if (ObjectUtil.isNotBlank(sort)) {
            sortInfo = Optional.of(sortingUtil.sortingInfo(sort.get(), CloudRecoveryPlanQuery.PLAN_SUPPORTED_SORTING_FIELDS));
        }
        // Absent filters, limit and offset are passed on as empty Optionals; no defaults are
        // filled in at this point.
        CloudRecoveryPlanQuery query = new CloudRecoveryPlanQuery(
                displayName, description,
                owner,
                dataEngine, sortInfo,
                limit, offset);
        return recoveryPlanService.queryRecoveryPlans(query);
    }

    // Supplies the fixed template name rp.execution.html for execution reports.
    protected String planExecutionReportTemplateName() {
        return "rp.execution.html";
    }

    // The "!cookie" condition keeps this mapping from matching any request that includes a cookie
    // parameter; the override only attaches the cloud mapping and documentation.
    @Override
    @ApiOperation(nickname = "get-recovery-plan-report", value = "${recoveryPlan.report.summary}", notes = "${recoveryPlan.report.notes}")
    @H4RequestMapping(method = RequestMethod.GET,
            value = "/recovery-plans/{recoveryPlanId}/executions/{executionId}/report",
            params = "!cookie")
    public CloudRecoveryPlanExecutionReport getRecoveryPlanExecutionReport(
            @PathVariable @ApiParam(example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
            @PathVariable @ApiParam(example = "112f9661-ebec-45ad-875b-18e2e3f9e39b") UUID executionId) {
        return super.getRecoveryPlanExecutionReport(recoveryPlanId, executionId);
    }

    // The body is validated through @Validated before this runs, and the call goes unchanged to
    // the inherited chown logic.
    @Override
    @ApiOperation(nickname = "chown-recovery-plan", value = "${recoveryPlan.chown.summary}", notes = "${recoveryPlan.chown.notes}")
    @H4RequestMapping(method = RequestMethod.POST, value = "/recovery-plans/{recoveryPlanId}/chown")
    public RecoveryPlanInfo chownRecoveryPlan(
            @PathVariable @ApiParam(example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
            @Validated @RequestBody ChownSettings settings) {
        return super.chownRecoveryPlan(recoveryPlanId, settings);
    }
}
