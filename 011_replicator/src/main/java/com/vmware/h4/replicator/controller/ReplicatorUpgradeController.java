/*
 * Exposes the shared upgrade endpoints on the replicator, passing the upgrade service and upgrade
 * job factory to the base controller without adding routes.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.common.controller.UpgradeController;
import com.vmware.h4.common.upgrade.UpgradeJobFactory;
import com.vmware.h4.common.upgrade.UpgradeService;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class ReplicatorUpgradeController extends UpgradeController {

   public ReplicatorUpgradeController(final UpgradeService upgradeService,
                                      final UpgradeJobFactory upgradeJobFactory) {
      super(upgradeService, upgradeJobFactory);
   }
}
