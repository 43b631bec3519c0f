// Stand-in for the virtualization manager client library's lookup service explorer listing registered virtualization managers.
package com.vmware.vlsi.client.sso.explorer;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vlsi.client.sso.LookupSvcConnection;
import com.vmware.vlsi.sim.Lookup;

import java.net.URI;
import java.util.Set;
import java.util.UUID;

public class VcLsExplorer {
   private final LookupSvcConnection.ServiceRegistration registration;

   public VcLsExplorer(LookupSvcConnection.ServiceRegistration registration) {
      this.registration = registration;
   }

   /**
    * At most the one manager in the data file is listed and the registration is never read,
    * whereas the library asks the lookup service for every registered manager.
    */
   public Set<VcRegistration> list() {
      JsonNode vc = Lookup.vc();
      if (vc.path("uuid").isMissingNode()) {
         return Set.of();
      }
      return Set.of(new VcRegistration(UUID.fromString(vc.path("uuid").asText()), vc.path("name").asText(),
            URI.create(vc.path("url").asText()), vc.path("version").asText(), Lookup.sslTrust()));
   }
}
