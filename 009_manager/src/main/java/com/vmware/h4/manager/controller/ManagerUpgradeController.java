/*
 * Registers the shared UpgradeController as a manager REST controller, passing the upgrade service
 * and job factory straight to its constructor and adding nothing else.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.controller.UpgradeController;
import com.vmware.h4.common.upgrade.UpgradeJobFactory;
import com.vmware.h4.common.upgrade.UpgradeService;

import org.springframework.web.bind.annotation.RestController;

/**
 * Aggregate upgrade.
 */
@RestController
public class ManagerUpgradeController extends UpgradeController {
  public ManagerUpgradeController(
      UpgradeService upgradeService,
      UpgradeJobFactory upgradeJobFactory) {
    super(upgradeService, upgradeJobFactory);
  }
}
