/*
 * Serves time-series samples of network traffic and disk usage for a single owner, given by a path
 * variable. Both endpoints forward the owner and the optional interval, start and end query
 * parameters unchanged to the matching service, which returns the DataPoints. The Swagger
 * annotations only document the endpoints and resolve their texts from ${...} property keys.
 * Unlike the other controllers here, this class does not extend ControllerBase.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.service.DiskUsageService;
import com.vmware.h4.cloud.service.TrafficService;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "tenant-resources")
@RestController
public class OwnerController {

	@Autowired
	protected TrafficService trafficService;

	@Autowired
	protected DiskUsageService diskUsageService;

	/**
	 * Absent query parameters reach the service as empty Optionals rather than nulls, so any
	 * default interval or time range is chosen inside TrafficService.
	 */
	@ApiOperation(nickname = "tenant-traffic-samples", value = "${tenantresources.trafficSamples.summary}", notes = "${tenantresources.trafficSamples.notes}")
	@H4RequestMapping(method = RequestMethod.GET, value = "/owner/{owner}/traffic")
	public DataPoints getOwnerTrafficSamples(
			@ApiParam(value = "${tenantresources.owner}", example = "org2@site2", required = true) @PathVariable String owner,
			@ApiParam(value = "${tenantresources.interval}", example = "HOUR") @RequestParam Optional<Interval> interval,
			@ApiParam(value = "${tenantresources.start}", example = "1479249799770") @RequestParam Optional<Long> start,
			@ApiParam(value = "${tenantresources.end}", example = "1580897313933") @RequestParam Optional<Long> end
			) {
		// The owner string is passed as given; the example "org2@site2" shows the expected
		// org@site form, but no check of that form happens here.
		return trafficService.ownerSamples(owner, interval, start, end);
	}

	/**
	 * Same parameter handling as the traffic endpoint, forwarded to DiskUsageService instead.
	 */
	@ApiOperation(nickname = "tenant-disk-usage-samples", value = "${tenantresources.diskUsageSamples.summary}", notes = "${tenantresources.diskUsageSamples.notes}")
	@H4RequestMapping(method = RequestMethod.GET, value = "/owner/{owner}/disk-usage")
	public DataPoints getDiskUsageSamples(
			@ApiParam(value = "${tenantresources.owner}", example = "org2@site2", required = true) @PathVariable String owner,
			@ApiParam(value = "${tenantresources.interval}", example = "HOUR") @RequestParam Optional<Interval> interval,
			@ApiParam(value = "${tenantresources.start}", example = "1479249799770") @RequestParam Optional<Long> start,
			@ApiParam(value = "${tenantresources.end}", example = "1580897313933") @RequestParam Optional<Long> end
			) {
		// Returns the service's data points unchanged; no filtering or sanitizing happens in this
		// controller.
		return diskUsageService.ownerSamples(owner, interval, start, end);
	}
}
