/*
 * Serves a single GET endpoint that returns the traffic samples TrafficService.poll() produces,
 * passing them through unchanged.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.replicator.api.traffic.TrafficSample;
import com.vmware.h4.replicator.services.TrafficService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TrafficAccountingController {

   @Autowired
   protected TrafficService trafficService;

   @H4RequestMapping(method = RequestMethod.GET, value = "/traffic/replications")
   public List<TrafficSample> poll() {
      return trafficService.poll();
   }
}
