/*
 * Exposes usage meter endpoints. GET /usage-meter/health returns the health value held by
 * UsageMeterService, and POST on the same path asks the service to run a health check and answers
 * 204 No Content. GET /usage-meter/replications pages through replication records.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.billing.CloudUMReplicationInfo;
import com.vmware.h4.cloud.billing.UsageMeterService;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.controller.H4BaseController;
import com.vmware.h4.manager.api.replication.OverallHealth;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UsageMeterController extends H4BaseController {

    @Autowired protected UsageMeterService usageMeterService;

    @H4RequestMapping(method = RequestMethod.GET, value = "/usage-meter/health")
    public ApiOptional<OverallHealth> healthInfo() {
        // Returns the service's health value wrapped in ApiOptional without starting a new check;
        // the POST endpoint does that.
        return usageMeterService.healthInfo();
    }

    @H4RequestMapping(method = RequestMethod.POST, value = "/usage-meter/health")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void checkHealth() {
        usageMeterService.checkHealth();
    }

    @H4RequestMapping(method = RequestMethod.GET, value = "/usage-meter/replications")
    public QueryResult<CloudUMReplicationInfo> replications(@RequestParam Optional<Integer> limit,
                                                            @RequestParam Optional<Integer> offset) {
        // limit and offset are optional query parameters passed through unchanged, so any defaults
        // for missing values are left to UsageMeterService.
        return usageMeterService.replications(limit, offset);
    }
}
