package com.vmware.h4.manager.controller;

import com.vmware.h4.common.controller.BaseRootController;

import org.springframework.stereotype.Controller;

/**
 * Root controller for the H4 application.
 */
@Controller
public class RootController extends BaseRootController {
}
