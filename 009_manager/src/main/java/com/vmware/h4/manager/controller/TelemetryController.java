package com.vmware.h4.manager.controller;

import com.vmware.h4.common.controller.BaseTelemetryController;

import org.springframework.web.bind.annotation.RestController;

/**
 * Telemetry controller for the Telemetry Service
 */
@RestController
public class TelemetryController extends BaseTelemetryController {
}
