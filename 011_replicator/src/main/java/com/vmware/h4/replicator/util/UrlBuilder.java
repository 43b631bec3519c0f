/*
 * Builds endpoint addresses: plain HTTPS URLs from a host and port, the management and public
 * management URLs from the injected RuntimeConfig, and lwd URIs whose scheme letters carry the
 * compression and encryption flags.
 */
package com.vmware.h4.replicator.util;

import com.vmware.h4.replicator.api.exceptions.MalformedUrlException;
import com.vmware.h4.replicator.config.RuntimeConfig;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriUtils;

@Component
public class UrlBuilder {

   @Autowired
   protected RuntimeConfig runtimeConfig;

   public URL buildHttpsUrl(String host, int port) throws MalformedURLException {
      return new URL("https", host, port, "");
   }

   /**
    * Turns the checked library exception into the project's MalformedUrlException, and the
    * original cause is not kept.
    */
   public URL buildManagementUrl() throws MalformedUrlException {
      try {
         return buildHttpsUrl(runtimeConfig.getMgmtAddress(), runtimeConfig.getMgmtPort());
      } catch (MalformedURLException e) {
         throw new MalformedUrlException();
      }
   }

   /**
    * Same as buildManagementUrl, but uses the public address and port.
    */
   public URL buildPublicManagementUrl() throws MalformedUrlException {
      try {
         return buildHttpsUrl(runtimeConfig.getMgmtPublicAddress(), runtimeConfig.getMgmtPublicPort());
      } catch (MalformedURLException e) {
         throw new MalformedUrlException();
      }
   }

   public URI buildLwdUrl(String host, int port, String id, boolean compression, boolean encryption, String sniHostname) {
      // lwd URL is: "lwd[c][s]://host:port?id=cookie"

      // If "s" is in the scheme, encryption is on

      StringBuilder scheme = new StringBuilder("lwd");
      if(compression) {
         scheme.append("c");
      }

      if(encryption) {
         scheme.append("s");
      }

      String query = "";
      if(encryption) {
         query = "id=" + id;
      }
      if (sniHostname != null) {
         query += "&sni=" + UriUtils.encodeQuery(sniHostname, "UTF-8");
      }
      try {
         return new URI(scheme.toString(), null, host, port, null, query, null);
      } catch (URISyntaxException e) {
         // Syntax errors from the URI constructor come out unchecked, so callers declare no
         // exception.
         throw new RuntimeException(e);
      }
   }
}
