// Stand-in for the virtualization manager client library's server certificate thumbprint check.
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public interface ThumbprintVerifier {
   enum Result { MATCH, MISMATCH }

   Result verify(String thumbprint);

   default void onSuccess(X509Certificate[] chain, String thumbprint, Result result, boolean trustedChain,
         boolean verifiedAssertions) throws SSLException {
      if (result != Result.MATCH) {
         throw new SSLException("Server certificate thumbprint " + thumbprint + " is not trusted");
      }
   }
}
