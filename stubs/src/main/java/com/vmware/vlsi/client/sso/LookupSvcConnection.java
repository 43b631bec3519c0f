// Stand-in for the virtualization manager client library's lookup service connection.
package com.vmware.vlsi.client.sso;

import com.vmware.vlsi.client.VlsiSettings;

public class LookupSvcConnection implements AutoCloseable {
   private final VlsiSettings settings;

   public LookupSvcConnection(VlsiSettings settings) {
      this.settings = settings;
   }

   public ServiceRegistration getServiceRegistration() {
      return new ServiceRegistration();
   }

   public VlsiSettings getSettings() {
      return settings;
   }

   @Override
   public void close() {
   }

   // The lookup service's registration view.
   public static class ServiceRegistration {
   }
}
