// Stand-in for the virtualization manager client library's health check of a connection: a round trip to the in-memory server.
package com.vmware.vlsi.client.health.vc;

import com.vmware.resource.health.IHealthMonitor;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

public class VcHealthMonitor implements IHealthMonitor<VcConnection, VlsiSettings> {
   @Override
   public void onCreated(VcConnection resource, VlsiSettings settings) {
   }

   @Override
   public void onDisposed(VcConnection resource, VlsiSettings settings) {
   }

   @Override
   public void check(VcConnection resource, VlsiSettings settings) {
      resource.getContent();
   }

   @Override
   public void onError(VcConnection resource, VlsiSettings settings, Throwable error) {
   }
}
