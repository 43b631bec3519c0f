/*
 * Binds the generic RecoveryPlanController to ManagerRecoveryPlanExecutionReport as its report
 * type. The base class does the work. This subclass supplies the HTML template name for execution
 * reports. It also re-declares the report lookup so that the lookup carries the manager's path,
 * API documentation and narrowed return type under RequestMappingVer46Plus.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.manager.api.recoveryplan.report.ManagerRecoveryPlanExecutionReport;
import com.vmware.h4.recoveryplan.RecoveryPlanController;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.UUID;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Recovery plan operations REST controller.
 */
@RestController
@RequestMappingVer46Plus
public class ManagerRecoveryPlanController
    extends RecoveryPlanController<ManagerRecoveryPlanExecutionReport> {

  protected String planExecutionReportTemplateName() {
    return "rp.execution.html";
  }

  /**
   * The params = "!cookie" condition keeps any request that carries a cookie query parameter from
   * reaching this method, even though the path matches.
   */
  @Override
  @ApiOperation(
      nickname = "get-recovery-plan-report",
      value = "${recoveryPlan.report.summary}",
      notes = "${recoveryPlan.report.notes}")
  @RequestMappingVer46Plus(method = RequestMethod.GET,
      value = "/recovery-plans/{recoveryPlanId}/executions/{executionId}/report",
      params = "!cookie")
  public ManagerRecoveryPlanExecutionReport getRecoveryPlanExecutionReport(
          @PathVariable
          @ApiParam(value = "ID of the recovery plan.",
                  example = "e7bf7128-2825-48ca-9075-3f496de70ffe") UUID recoveryPlanId,
          @PathVariable
          @ApiParam(value = "ID of the execution.",
                  example = "112f9661-ebec-45ad-875b-18e2e3f9e39b") UUID executionId) {
    // The result holds only if the base method built a ManagerRecoveryPlanExecutionReport; any other
    // report type throws ClassCastException here.
    return super.getRecoveryPlanExecutionReport(
            recoveryPlanId, executionId);
  }
}
