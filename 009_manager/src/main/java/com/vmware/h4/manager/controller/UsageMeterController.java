package com.vmware.h4.manager.controller;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.controller.H4BaseController;
import com.vmware.h4.manager.api.billing.LegacyUmSiteInfo;
import com.vmware.h4.manager.api.billing.LegacyUmVmReplication;
import com.vmware.h4.manager.api.billing.UMReplicationInfo;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.manager.billing.UsageMeterService;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for the UM extensions.
 */
@RestController
public class UsageMeterController extends H4BaseController {
    @Autowired
    protected UsageMeterService usageMeterService;

    /**
     * Retrieves information about the Usage Meter extension.
     *
     * @return the health of the Usage Meter extension, if available.
     */
    @H4RequestMapping(method = RequestMethod.GET, value = "/usage-meter/health")
    public ApiOptional<OverallHealth> healthInfo() {
        // Health may be unavailable, hence ApiOptional rather than a bare OverallHealth.
        return usageMeterService.healthInfo();
    }

    /**
     * Forces health check against the Usage Meter server.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/usage-meter/health")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void checkHealth() {
        // Shares its path with healthInfo. POST forces the check and answers 204 with no body, so
        // the outcome is read through the GET.
        usageMeterService.checkHealth();
    }

    /**
     * Retrieves the replications that should be reported to Usage Meter.
     *
     * @param limit optional page limit.
     * @param offset optional page offset.
     * @return the list of replication information reported to usage meter.
     */
    @H4RequestMapping(method = RequestMethod.GET, value = "/usage-meter/replications")
    public QueryResult<UMReplicationInfo> replications(
            @RequestParam Optional<Integer> limit,
            @RequestParam Optional<Integer> offset
            ) {

        // Omitted limit or offset query parameters arrive as empty Optionals and are passed on
        // untouched. Paging defaults are left to the service.
        return usageMeterService.replications(limit, offset);
    }

    /**
     * Legacy API. Returns information about vcSites.
     *
     * @return a list of {@link LegacyUmSiteInfo} objects.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/vc-sites")
    @Deprecated
    public List<LegacyUmSiteInfo> legacyUmVcSites() {
        // Deprecated legacy endpoint, mapped with plain Spring @RequestMapping instead of
        // @H4RequestMapping. Keep its path and response shape unchanged for existing clients.
        return usageMeterService.legacyUmVcSites();
    }

    /**
     * Legacy API. Returns a page of replications.
     *
     * @param limit optional page limit.
     * @param offset optional page offset.
     * @return page of replications.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/vm-replications")
    @Deprecated
    public QueryResult<LegacyUmVmReplication>
    legacyUmVmreplications(@RequestParam Optional<Integer> limit, @RequestParam Optional<Integer> offset) {

        // Uses the same paging convention as replications, but returns the legacy
        // LegacyUmVmReplication shape.
        return usageMeterService.legacyUmVmReplications(limit, offset);
    }
}
