// Stand-in for the virtualization manager client library's token service client: checks users of the stand-in sign-in service.
package com.vmware.vlsi.client.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vlsi.sim.Sso;

import java.security.cert.X509Certificate;

public class StsService {
   protected final ServiceEndpoint endpoint;
   protected final X509Certificate[] certs;

   /**
    * The certificates are kept but never read here, so nothing is verified against them as the
    * library does.
    */
   public StsService(ServiceEndpoint endpoint, X509Certificate[] certs) {
      this.endpoint = endpoint;
      this.certs = certs;
   }

   public SamlToken acquireBearer(String user, String password) {
      return acquire(user, password, 600);
   }

   protected SamlToken acquire(String user, String password, long lifetimeSeconds) {
      if (!Sso.check(user, password)) {
         throw new SsoException("Cannot acquire a token for " + user, new AuthenticationFailedException());
      }
      return Sso.issue(user, lifetimeSeconds);
   }
}
