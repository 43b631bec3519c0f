package com.vmware.h4.cloud.controller;

import com.vmware.h4.common.controller.BaseLicenseController;

import org.springframework.web.bind.annotation.RestController;

/**
 * Implements H4 service for interacting with licensing facility.
 */
@RestController
public class LicenseController extends BaseLicenseController {
}
