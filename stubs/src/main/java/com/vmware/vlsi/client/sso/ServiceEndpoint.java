// Stand-in for the virtualization manager client library's service endpoint found in the lookup service (id, address and certificates).
package com.vmware.vlsi.client.sso;

import java.net.URI;
import java.security.cert.X509Certificate;

public class ServiceEndpoint {
   private final String instanceId;
   private final URI uri;
   private final X509Certificate[] certs;

   public ServiceEndpoint(String instanceId, URI uri, X509Certificate[] certs) {
      this.instanceId = instanceId;
      this.uri = uri;
      this.certs = certs;
   }

   public String getInstanceId() { return instanceId; }
   public URI getUri() { return uri; }
   public X509Certificate[] getCerts() { return certs; }
}
