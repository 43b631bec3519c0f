/*
 * Opens REST connections to the local lwdproxy. Each acquire rebuilds the connection settings. The
 * API URL comes from the LWDPROXY properties file, and the server certificate is checked against
 * the lwdproxy SHA-512 thumbprint from LwdSettingsProvider. As a result, every call rereads the
 * file and runs the thumbprint subprocess.
 */
package com.vmware.h4.replicator.lwdproxy;

import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.util.ClientCertificate;
import com.vmware.util.HashUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LwdproxyConnector {
   private static final Logger log = LoggerFactory.getLogger(LwdproxyConnector.class);

   @Autowired
   @Qualifier("clientCertificate")
   protected ClientCertificate clientCertificate;
   @Autowired
   @Qualifier("lwdproxyFactory")
   protected ResourceFactory<LwdproxyClient, RestSettings> lwdproxyFactory;
   @Autowired
   @Qualifier("secureHashUtil")
   protected HashUtil hashUtil;
   @Autowired
   protected LwdSettingsProvider lwdSettingsProvider;

   protected static final NoopHostnameVerifier noopHostnameVerifier = new NoopHostnameVerifier();
   /** lwdproxy config dir */
   public static File LWDPROXY_CONF_DIR = new File(new File("..", "lwdproxy"), "conf");
   public static File LWDPROXY_PROPS = new File(LWDPROXY_CONF_DIR, "LWDPROXY");

   public LwdproxyClient acquire() {
      RestSettings rs = new RestSettings(getUri(), 5000, 10, noopHostnameVerifier, clientCertificate, getTrustManager(),
            null);
      return lwdproxyFactory.acquire(rs);
   }

   public URI getUri() {
      final String apiUrl = getProperties().getProperty("APIENDPOINT", "as://127.0.0.1:8045").replaceAll("^.+?:",
            "https:");
      return URI.create(apiUrl);
   }

   public ShaTrustManager getTrustManager() {
      return new ShaTrustManager(lwdSettingsProvider.getLwdproxySha512(), hashUtil);
   }

   protected Properties getProperties() {
      return getProperties(LWDPROXY_PROPS);
   }

   /**
    * An unreadable file only logs a warning and yields empty properties, so getUri falls back to
    * its default.
    */
   protected Properties getProperties(File location) {
      final Properties result = new Properties();
      try (InputStream propStream = new FileInputStream(location)) {
         result.load(propStream);
      } catch (IOException ioe) {
         log.warn("Could not read lwdproxy properties", ioe);
      }
      return result;
   }

}
