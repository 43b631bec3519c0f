// Stand-in for the virtualization manager client library's health check of a connection: a round trip to the in-memory server.
package com.vmware.vlsi.client.health.pbm;

import com.vmware.resource.health.IHealthMonitor;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.pbm.PbmConnection;

public class PbmHealthMonitor implements IHealthMonitor<PbmConnection, VlsiSettings> {
   @Override
   public void onCreated(PbmConnection resource, VlsiSettings settings) {
   }

   @Override
   public void onDisposed(PbmConnection resource, VlsiSettings settings) {
   }

   @Override
   public void check(PbmConnection resource, VlsiSettings settings) {
      resource.getProfileManager();
   }

   @Override
   public void onError(PbmConnection resource, VlsiSettings settings, Throwable error) {
   }
}
