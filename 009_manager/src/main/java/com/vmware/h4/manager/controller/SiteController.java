/*
 * Exposes POST /sites/{site}/rebalance-replications, which passes the site path value to the job
 * factory and returns the task it creates with HTTP 202, so the caller follows the rebalance
 * through the task instead of waiting for it.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.task.rest.model.ApiTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SiteController {
    @Autowired
    protected JobFactory jobFactory;

    @H4RequestMapping(method = RequestMethod.POST, value = "/sites/{site}/rebalance-replications")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<Void> rebalanceReplications(@PathVariable String site) {
        return jobFactory.rebalanceReplicationsJob(site);
    }
}
