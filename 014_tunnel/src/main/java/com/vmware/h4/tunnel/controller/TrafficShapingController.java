/*
 * Gets and sets the data bandwidth cap through TrafficShapingService. The GET returns the
 * service's BandwidthCap as is.
 */
package com.vmware.h4.tunnel.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.BandwidthCap;
import com.vmware.h4.tunnel.service.TrafficShapingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TrafficShapingController {
    @Autowired
    protected TrafficShapingService trafficShapingService;

    @H4RequestMapping(method = RequestMethod.GET, value = "/config/traffic-shaping")
    public BandwidthCap getDataBandwidthCap() {
        return trafficShapingService.getDataCap();
    }

    /**
     * After validation, the body's rate and nic go to the service as two separate arguments. The
     * 204 status means the response never has a body.
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/config/traffic-shaping")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setDataBandwidthCap(@Validated @RequestBody BandwidthCap request) {
        trafficShapingService.setDataCap(request.rate, request.nic);
    }
}
