// Stand-in for the virtualization manager client library's factory of plain connections (here: the local replication server).
package com.vmware.vlsi.client;

import com.vmware.resource.ResourceFactory;
import com.vmware.vlsi.sim.Sim;

public class VlsiFactory implements ResourceFactory<VlsiConnection, VlsiSettings> {
   @Override
   public VlsiConnection acquire(VlsiSettings settings) {
      return new VlsiConnection(Sim.hbr(), settings);
   }
}
