/*
 * Reports resource usage summaries for org VDCs and for provider VDCs by delegating to
 * LocalResourcesSummaryService. Each summary can be narrowed to a set of source sites. The Swagger
 * annotations take their text from ${...} property keys.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.api.model.replication.OrgVdcUsageSummary;
import com.vmware.h4.cloud.api.model.replication.PvdcUsageSummary;
import com.vmware.h4.cloud.replication.LocalResourcesSummaryService;
import com.vmware.h4.common.annotation.H4RequestMapping;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags={"resource-usage-summaries"})
@RestController
public class VirtualHardwareSummaryController {

	@Autowired
	protected LocalResourcesSummaryService localResourcesSummaryService;

	// sourceSites binds comma-separated or repeated values into a Set, so duplicates collapse:
	// sourceSites=site1,site1,site2 yields {site1, site2}. An absent parameter arrives as
	// Optional.empty() and is passed on unchanged.
	@ApiOperation(nickname="org-vdcs-resources-summary", value="${orgvdc.usageSummary.summary}",
			notes="${orgvdc.usageSummary.notes}")
	@H4RequestMapping(method=RequestMethod.GET, value="/org-vdcs/virtual-hardware-summary")
	public List<OrgVdcUsageSummary> orgVdcsResourcesSummary(
			@ApiParam(example="site1", value="${orgvdc.usageSummary.sourceSites}", allowMultiple=true)
				@RequestParam Optional<Set<String>> sourceSites) {
		return localResourcesSummaryService.orgVdcsResourcesSummaries(sourceSites);
	}


	// Handles sourceSites the same way as the org VDC summary, but returns one summary per
	// provider VDC.
	@ApiOperation(nickname="provider-vdcs-resources-summary", value="${pvdc.usageSummary.summary}",
			notes="${pvdc.usageSummary.notes}")
	@H4RequestMapping(method=RequestMethod.GET, value="/provider-vdcs/virtual-hardware-summary")
	public List<PvdcUsageSummary> pVdcsResourcesSummary(
			@ApiParam(example="site1,site2", value="${pvdc.usageSummary.sourceSites}", allowMultiple=true)
				@RequestParam Optional<Set<String>> sourceSites) {
		return localResourcesSummaryService.pVdcsResourcesSummaries(sourceSites);
	}

}
