/*
 * Registers the shared root controller as a Spring MVC controller for the replicator.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.common.controller.BaseRootController;

import org.springframework.stereotype.Controller;

@Controller
public class RootController extends BaseRootController {
}
