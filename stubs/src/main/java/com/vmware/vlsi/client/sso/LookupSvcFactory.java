// Stand-in for the virtualization manager client library's lookup service connection factory.
package com.vmware.vlsi.client.sso;

import com.vmware.vlsi.client.VlsiSettings;

public class LookupSvcFactory {
   public LookupSvcConnection acquire(VlsiSettings settings) {
      LsGateway.verify(settings.getHttpSettings().getThumbprintVerifier());
      return new LookupSvcConnection(settings);
   }
}
