// Stand-in for the virtualization manager client library's holder-of-key token service client.
package com.vmware.vlsi.client.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class HokStsService extends StsService {
   /**
    * The private key and client certificate are ignored here; a holder-of-key client signs its
    * requests with them.
    */
   public HokStsService(ServiceEndpoint endpoint, X509Certificate[] certs, PrivateKey privateKey, X509Certificate clientCert) {
      super(endpoint, certs);
   }

   public SamlToken acquireBearerToken(String user, String password, TokenSpec spec) {
      return acquire(user, password, spec.getLifetimeSeconds());
   }
}
