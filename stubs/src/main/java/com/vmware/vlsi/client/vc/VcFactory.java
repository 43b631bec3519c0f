// Stand-in for the virtualization manager client library's connection factory (logs in on acquire).
package com.vmware.vlsi.client.vc;

import com.vmware.resource.ResourceFactory;
import com.vmware.vlsi.client.VlsiSettings;

public class VcFactory implements ResourceFactory<VcConnection, VlsiSettings> {
   @Override
   public VcConnection acquire(VlsiSettings settings) {
      return new VcConnection(settings);
   }
}
