package com.vmware.h4.manager.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.common.controller.H4BaseController;
import com.vmware.h4.manager.api.replication.BulkReplicationsRequest;
import com.vmware.h4.manager.api.report.ActivitySummaryData;
import com.vmware.h4.manager.api.report.RpoComplianceData;
import com.vmware.h4.manager.services.ActivitySummaryReportService;
import com.vmware.h4.manager.services.ReportService;

import java.util.ArrayList;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Allows listing of replication reports
 */
@RestController
public class ReportController extends H4BaseController {
    @Autowired
    protected ReportService reportService;

    @Autowired
    protected ActivitySummaryReportService activitySummaryService;

    /**
     * Returns RPO compliance information for the given replications.
     *
     * @param request  the bulk target for the report
     * @param start    optional start time
     * @param end      optional end time
     * @return RPO compliance details for all those targets
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/reports/list-rpo-compliance-data")
    public RpoComplianceData rpoComplianceData(@RequestBody BulkReplicationsRequest request,
                                               @RequestParam Optional<Long> start,
                                               @RequestParam Optional<Long> end) {
        // The request's own replicationIds collection goes straight to the service. An omitted
        // start or end query parameter arrives as an empty Optional, not null, and is passed on
        // unchanged.
        return reportService.getRpoComplianceData(request.replicationIds, start, end);
    }

    /**
     * Returns activity summary information for the given replications.
     *
     * @param request  the bulk target for the report
     * @param start    optional start time
     * @param end      optional end time
     * @return activity summary details for all those targets
     */
    @RequestMappingVer46Plus(method = RequestMethod.POST, value = "/reports/activity-summary-data")
    public ActivitySummaryData activitySummaryData(@RequestBody BulkReplicationsRequest request,
                                                   @RequestParam Optional<Long> start,
                                                   @RequestParam Optional<Long> end) {
        // Unlike the RPO report, this service gets a fresh ArrayList copied from the request, so
        // changes it makes to the list never touch the request body. A null replicationIds fails
        // here with NullPointerException.
        return activitySummaryService.getActivitySummaryData(
                new ArrayList<>(request.replicationIds),
                start,
                end);
    }

}
