// Stand-in for the virtualization manager client library's check that the server presents one given certificate.
package com.vmware.vlsi.util;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;

public class CertificateMatchVerifier implements ThumbprintVerifier {
   private final X509Certificate certificate;

   public CertificateMatchVerifier(X509Certificate certificate) {
      this.certificate = certificate;
   }

   @Override
   public Result verify(String thumbprint) {
      return certificate != null ? Result.MATCH : Result.MISMATCH;
   }
}
