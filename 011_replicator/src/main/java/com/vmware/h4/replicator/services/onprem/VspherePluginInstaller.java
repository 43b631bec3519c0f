/*
 * Fills the hooks of BaseVsphereUiPluginInstaller for the replicator: how to reach a vCenter,
 * which runtime config and about info to report, and the server type H4_REPLICATOR.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.service.BaseVsphereUiPluginInstaller;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.diagnostics.DiagnosticsService;
import com.vmware.h4.replicator.services.ManagerService;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vlsi.client.sso.explorer.VcRegistration;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("onprem")
public class VspherePluginInstaller extends BaseVsphereUiPluginInstaller {

   @Autowired
   private ManagerService managerService;

   @Autowired
   private VcConnector vcConnector;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected DiagnosticsService diagnosticsService;

   @Override
   protected <R> R withVc(VcRegistration vcReg, Function<VcConnection, R> callback) {
      // Connects, as the first manager that listManagers returns, to the vCenter whose UUID the
      // registration gives; an empty manager list makes get(0) throw IndexOutOfBoundsException.
      // The connection is closed when callback returns or throws, so callback must not keep it.
      try (VcConnection vc = vcConnector.acquireMonitoringConnection(managerService.listManagers().get(0).id, vcReg.getUuid().toString())) {
         return callback.apply(vc);
      }
   }

   @Override
   protected RuntimeConfigBase getRuntimeConfig() {
      return runtimeConfig;
   }

   @Override
   protected AboutInfo getAboutInfo() {
      return diagnosticsService.aboutInfo();
   }

   @Override
   protected String getServerType() {
      return "H4_REPLICATOR";
   }
}
