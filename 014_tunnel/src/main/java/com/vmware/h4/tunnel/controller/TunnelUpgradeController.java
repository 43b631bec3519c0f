/*
 * Exposes the shared upgrade endpoints for the tunnel service by passing the injected upgrade
 * service and upgrade job factory to the common upgrade controller.
 */
package com.vmware.h4.tunnel.controller;

import com.vmware.h4.common.controller.UpgradeController;
import com.vmware.h4.common.upgrade.UpgradeJobFactory;
import com.vmware.h4.common.upgrade.UpgradeService;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class TunnelUpgradeController extends UpgradeController {

    public TunnelUpgradeController(UpgradeService upgradeService, UpgradeJobFactory upgradeJobFactory) {
        super(upgradeService, upgradeJobFactory);
    }
}
