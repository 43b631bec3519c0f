/*
 * Registers BaseLicenseController's inherited handlers as a REST controller, adding none.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.controller.BaseLicenseController;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class LicenseController extends BaseLicenseController {

}
