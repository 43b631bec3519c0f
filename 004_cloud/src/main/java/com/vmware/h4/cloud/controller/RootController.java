/*
 * Picks the login page: once ConfigService reports the appliance as configured, standalone login
 * goes to /ui/login. Before that, it falls back to the admin path, /ui/provider.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.common.controller.BaseRootController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class RootController extends BaseRootController {

  @Autowired
  private ConfigService configService;

  @Override
  protected String standaloneLoginPath() {
    return configService.isConfigured().isConfigured ? "/ui/login" : adminLoginPath();
  }

  @Override
  protected String adminLoginPath() {
    return "/ui/provider";
  }
}
