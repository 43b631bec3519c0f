// Stand-in for the virtualization manager client library's lookup service gateway factory.
package com.vmware.vlsi.client.sso;

import com.vmware.vlsi.sim.Sim;

public class LsGatewayFactory {
   public LsGateway create(String url, String thumbprint) {
      return create(url, thumbprint, Sim.data().path("lookupService").path("version").asText("2.0"));
   }

   public LsGateway create(String url, String thumbprint, String version) {
      return new LsGateway(url, thumbprint, version);
   }
}
