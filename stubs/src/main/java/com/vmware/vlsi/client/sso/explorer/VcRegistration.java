// Stand-in for the virtualization manager client library's registration of a virtualization manager in the lookup service.
package com.vmware.vlsi.client.sso.explorer;

import java.net.URI;
import java.util.UUID;

public class VcRegistration {
   private final UUID uuid;
   private final String vcName;
   private final URI serviceUrl;
   private final String version;
   private final String[] sslTrust;

   public VcRegistration(UUID uuid, String vcName, URI serviceUrl, String version, String[] sslTrust) {
      this.uuid = uuid;
      this.vcName = vcName;
      this.serviceUrl = serviceUrl;
      this.version = version;
      this.sslTrust = sslTrust;
   }

   public UUID getUuid() { return uuid; }
   public String getVcName() { return vcName; }
   public URI getServiceUrl() { return serviceUrl; }
   public String getVersion() { return version; }
   public String[] getSslTrust() { return sslTrust; }
}
