/*
 * Supplies the replicator's lwd settings together with the local lwdproxy certificate thumbprints,
 * which it reads by running vmware-rpctool with guestinfo keys.
 */
package com.vmware.h4.replicator.lwdproxy;

import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.subprocess.Subprocess;
import com.vmware.util.HashUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LwdSettingsProvider {
   private static final Logger log = LoggerFactory.getLogger(LwdSettingsProvider.class);

   public static final String RPCTOOL                          = "/usr/bin/vmware-rpctool";
   public static final String GET_LWDPROXY_THUMBPRINT_SHA512   = "info-get guestinfo.lwdproxy.thumbprint";
   public static final String GET_LWDPROXY_THUMBPRINT_SHA256   = "info-get guestinfo.lwdproxy.thumbprint256";

   /**
    * Used by the routing code: 31031 is the plain default and final hop, 44045 the default secure
    * port, and 44046 and 32032 the local ports for sources without and with an ESX thumbprint.
    */
   public static final int PLAIN_LWD_PORT = 31031;
   public static final int UNENCRYPTED_LWD_PROXY_PORT = 44046;
   public static final int SECURE_LWD_PROXY_PORT = 44045;
   public static final int SECURE_H4DM_PORT = 3030;
   public static final int SECURE_LWD_AGENT_PORT = 32032;

   @Autowired
   protected RuntimeConfig runtimeConfig;
   @Autowired
   @Qualifier("secureHashUtil")
   protected HashUtil hashUtil;

   /**
    * Runtime lwd settings with the SHA-512 thumbprint attached; the subprocess runs on every call.
    */
   public LwdSettings getLwdSettings() {
      return runtimeConfig.lwdSettings()
            .withLwdproxySha512(getLwdproxySha512());
   }

   public String getLwdproxySha512() {
      return getLwdProxySha(GET_LWDPROXY_THUMBPRINT_SHA512);
   }

   public String getLwdproxySha256NoAlgo() {
      return hashUtil.withoutAlgo(getLwdProxySha(GET_LWDPROXY_THUMBPRINT_SHA256));
   }

   private String getLwdProxySha(String shaKey) {
      try {
         // The tool's output is trimmed before parsing; an IOException from the subprocess is
         // rethrown unchecked.
         final String sha = Subprocess.exec(new String[]{RPCTOOL, shaKey}).getStdout().trim();
         log.debug("lwdproxy sha {}", sha);
         return hashUtil.parseSha(sha);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }
}
