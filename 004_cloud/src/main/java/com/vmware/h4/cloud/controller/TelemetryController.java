/*
 * Exposes BaseTelemetryController's endpoints as a REST controller without adding any.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.common.controller.BaseTelemetryController;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class TelemetryController extends BaseTelemetryController {

}
