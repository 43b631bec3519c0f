/*
 * Exposes the telemetry endpoints inherited from BaseTelemetryController as a REST controller,
 * active only under the onprem profile.
 */
package com.vmware.h4.replicator.controller.onprem;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.controller.BaseTelemetryController;

import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("onprem")
@H4RequestMapping
public class TelemetryController extends BaseTelemetryController {
}
