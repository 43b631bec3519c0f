/*
 * Masks names, UUIDs and URL hosts by replacing them with lowercase SHA-1 digests computed through
 * HashUtil. Null inputs return null.
 */
package com.vmware.h4.common.telemetry;

import com.vmware.util.HashUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelemetryHelper {
   private static final Logger log = LoggerFactory.getLogger(TelemetryHelper.class);

   protected HashUtil hashUtil;

   public TelemetryHelper(final HashUtil hashUtil) {
      this.hashUtil = hashUtil;
   }

   public String obfuscateName(final String name) {
      if (name == null) {
         return null;
      }

      return this.hash(name);
   }

   /**
    * The UUID is trimmed, stripped of dashes and lowercased before hashing. As a result, "AB-12"
    * and " ab12" produce the same digest.
    */
   public String obfuscateUuid(String uuid) {
      if (uuid == null) {
         return null;
      }
      uuid = uuid.trim();
      uuid = uuid.replace("-", "");
      uuid = uuid.toLowerCase();
      return hash(uuid);
   }

   /**
    * Only the host is hashed; the protocol, port, path and query are kept. A string that does not
    * parse as a URL is hashed whole.
    */
   public String obfuscateUrl(final String urlStr) {
      if (urlStr == null) {
         return null;
      }
      URL url = null;
      try {
         url = new URL(urlStr);
         return new URL(url.getProtocol(), obfuscateName(url.getHost()), url.getPort(), url.getFile()).toString();
      } catch (final MalformedURLException e) {
         if (log.isTraceEnabled()) {
            log.trace("Cannot obfuscate malformed URL: {}", urlStr);
         }

         return this.obfuscateName(urlStr);
      }
   }

   /**
    * The bytes come from the platform default charset. Any colons in HashUtil's output are removed
    * and the result is lowercased.
    */
   protected String hash(final String data) {
      final String sha = hashUtil.withoutAlgo(hashUtil.sha(data.getBytes(), "SHA-1"));
      return sha.replace(":", "").toLowerCase();
   }
}
