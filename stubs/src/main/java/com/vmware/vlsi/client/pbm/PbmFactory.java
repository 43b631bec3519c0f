// Stand-in for the virtualization manager client library's storage-policy service connection factory.
package com.vmware.vlsi.client.pbm;

import com.vmware.resource.ResourceFactory;
import com.vmware.vlsi.client.VlsiSettings;

public class PbmFactory implements ResourceFactory<PbmConnection, VlsiSettings> {
   @Override
   public PbmConnection acquire(VlsiSettings settings) {
      return new PbmConnection(settings);
   }
}
