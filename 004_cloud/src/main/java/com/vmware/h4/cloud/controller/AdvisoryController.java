/*
 * Exposes advisories over HTTP as a filtered, sorted and paged listing, a fetch by id and an
 * update by id. Each endpoint hands its inputs to AdvisoryService and returns that service's
 * result unchanged. Only the listing reshapes its input, checking the raw sort string against the
 * fields AdvisoryQuery allows.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.vcloud.Advisory;
import com.vmware.h4.cloud.api.spaf.AdvisoryQuery;
import com.vmware.h4.cloud.service.AdvisoryService;
import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.common.jpa.SortingUtil;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AdvisoryController extends ControllerBase {
    @Autowired
    private AdvisoryService service;

    /**
     * Support sorting.
     */
    @Autowired
    protected SortingUtil sortUtil;

    /**
     * Every filter is optional. Absent parameters reach the query as empty Optionals, not nulls,
     * so any default limit or offset is left to the service.
     */
    @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/advisories")
    public QueryResult<Advisory> queryAdvisories(
            @RequestParam Optional<Long> startedBefore,
            @RequestParam Optional<Long> endingAfter,
            @RequestParam Optional<String> sort,
            @RequestParam Optional<Integer> limit,
            @RequestParam Optional<Integer> offset) {
        // The first query argument is always empty, so this endpoint never filters on that
        // criterion.
        return service.advisories(new AdvisoryQuery(
                Optional.empty(),
                startedBefore, endingAfter,
                sortUtil.optionalSortingInfo(sort, AdvisoryQuery.SORTING_FIELDS),
                limit, offset));
    }

    @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/advisories/{advisoryId}")
    public Advisory getAdvisory(
            @PathVariable String advisoryId) {
        return service.advisory(advisoryId);
    }

    /**
     * The path id and the body go to the service separately, and the controller checks neither
     * against the other.
     */
    @RequestMappingVer45Plus(method = RequestMethod.PUT, value = "/advisories/{advisoryId}")
    public Advisory editAdvisory(@PathVariable String advisoryId, @RequestBody Advisory advisory) {
        return service.updateAdvisory(advisoryId, advisory);
    }
}
