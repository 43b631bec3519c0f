/*
 * Serves per-owner time-series samples over HTTP for three metrics: traffic, average disk usage
 * and maximum disk usage. Each metric has two handlers on the same path. The one under
 * RequestMappingUntilVer45 reads the bucket size from a query parameter named resolution, and the
 * one under RequestMappingVer46Plus reads it as interval; otherwise both forward the same
 * arguments. Traffic goes to TrafficService, and both disk-usage metrics go to DiskUsageService,
 * differing only in the rrd4j consolidation function they request.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.annotation.RequestMappingUntilVer45;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;
import com.vmware.h4.manager.rrdb.DiskUsageService;
import com.vmware.h4.manager.rrdb.TrafficService;

import java.util.Optional;

import org.rrd4j.ConsolFun;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OwnerController {

  /**
   * Spring injects these fields, so they stay null if the controller is created with new outside
   * the container.
   */
  @Autowired
  protected TrafficService trafficService;
  @Autowired
  protected DiskUsageService diskUsageService;

  @RequestMappingUntilVer45(method = RequestMethod.GET, value = "/owner/{owner}/traffic")
  public DataPoints getOwnerTrafficSamplesUntilVer45(@PathVariable String owner,
                                                     @RequestParam Optional<Interval> resolution,
                                                     @RequestParam Optional<Long> start,
                                                     @RequestParam Optional<Long> end) {
    // The series key is the owner path segment prefixed with OWNER:, so owner acme queries
    // OWNER:acme. The Optionals are passed on unresolved, which leaves the service to choose what
    // happens when resolution, start or end is missing.
    return trafficService.getSamples("OWNER:" + owner, resolution, start, end);
  }

  @RequestMappingVer46Plus(method = RequestMethod.GET, value = "/owner/{owner}/traffic")
  public DataPoints getOwnerTrafficSamples(@PathVariable String owner,
                                           @RequestParam Optional<Interval> interval,
                                           @RequestParam Optional<Long> start,
                                           @RequestParam Optional<Long> end) {
    // Same key and call as the Ver45 handler; only the query parameter name differs. A request on
    // this mapping that sends resolution instead of interval therefore arrives with an empty
    // Optional.
    return trafficService.getSamples("OWNER:" + owner, interval, start, end);
  }

  @RequestMappingUntilVer45(method = RequestMethod.GET, value = "/owner/{owner}/avg-disk-usage")
  public DataPoints getOwnerAvgDiskUsageSamplesUntilVer45(@PathVariable String owner,
                                                          @RequestParam Optional<Interval> resolution,
                                                          @RequestParam Optional<Long> start,
                                                          @RequestParam Optional<Long> end) {
    // Disk usage uses its own OWNERDISKUSAGE: prefix, so the traffic and disk series of one owner
    // never share a key. ConsolFun.AVERAGE requests the mean of each consolidated bucket.
    return diskUsageService.getSamples("OWNERDISKUSAGE:" + owner, resolution, start, end, ConsolFun.AVERAGE);
  }

  @RequestMappingVer46Plus(method = RequestMethod.GET, value = "/owner/{owner}/avg-disk-usage")
  public DataPoints getOwnerAvgDiskUsageSamples(@PathVariable String owner,
                                                @RequestParam Optional<Interval> interval,
                                                @RequestParam Optional<Long> start,
                                                @RequestParam Optional<Long> end) {
    return diskUsageService.getSamples("OWNERDISKUSAGE:" + owner, interval, start, end, ConsolFun.AVERAGE);
  }

  @RequestMappingUntilVer45(method = RequestMethod.GET, value = "/owner/{owner}/max-disk-usage")
  public DataPoints getOwnerMaxDiskUsageSamplesUntilVer45(@PathVariable String owner,
                                                          @RequestParam Optional<Interval> resolution,
                                                          @RequestParam Optional<Long> start,
                                                          @RequestParam Optional<Long> end) {
    // Same series key as avg-disk-usage, but ConsolFun.MAX picks the largest sample in each bucket
    // instead of the mean.
    return diskUsageService.getSamples("OWNERDISKUSAGE:" + owner, resolution, start, end, ConsolFun.MAX);
  }

  @RequestMappingVer46Plus(method = RequestMethod.GET, value = "/owner/{owner}/max-disk-usage")
  public DataPoints getOwnerMaxDiskUsageSamples(@PathVariable String owner,
                                                @RequestParam Optional<Interval> interval,
                                                @RequestParam Optional<Long> start,
                                                @RequestParam Optional<Long> end) {
    return diskUsageService.getSamples("OWNERDISKUSAGE:" + owner, interval, start, end, ConsolFun.MAX);
  }

}
