// Stand-in helper: the lookup service's registrations (the virtualization manager of the inventory data file) and its certificates.
package com.vmware.vlsi.sim;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vlsi.client.sso.ServiceEndpoint;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class Lookup {
   private Lookup() {
   }

   public static JsonNode vc() {
      return Sim.data().path("vc");
   }

   public static String[] sslTrust() {
      List<String> trust = new ArrayList<>();
      vc().path("sslTrust").forEach(t -> trust.add(t.asText()));
      return trust.toArray(new String[0]);
   }

   public static X509Certificate[] certs() {
      List<X509Certificate> certs = new ArrayList<>();
      try {
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         for (String t : sslTrust()) {
            certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(t))));
         }
      } catch (CertificateException | IllegalArgumentException e) {
         throw new IllegalStateException("Bad certificate in the inventory data file", e);
      }
      return certs.toArray(new X509Certificate[0]);
   }

   public static List<ServiceEndpoint> vcEndpoints() {
      return List.of(new ServiceEndpoint(vc().path("uuid").asText(), URI.create(vc().path("url").asText()), certs()));
   }

   // Thumbprints compare as hex digits only, ignoring an algorithm prefix ("SHA-256:"), case and separators.
   public static String normalize(String thumbprint) {
      return thumbprint == null ? "" : thumbprint.replaceFirst("^(?i)sha[^:]*:", "").replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
   }
}
