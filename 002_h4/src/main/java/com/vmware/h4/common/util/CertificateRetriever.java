package com.vmware.h4.common.util;

import com.vmware.h4.exceptions.common.FailedToRetrieveCertificateException;
import com.vmware.http.UriHelper;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.json.RestFactory;
import com.vmware.rest.client.security.InsecureTrustManager;
import com.vmware.rest.client.security.NoopHostnameVerifier;

import java.net.URI;
import java.security.cert.Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateRetriever {

   Logger log = LoggerFactory.getLogger(CertificateRetriever.class);
   
   /**
    * Connects with a trust manager that accepts any certificate and a hostname verifier that
    * checks nothing, so an untrusted or self-signed certificate can still be captured.
    */
   public Certificate retrieve(URI url) {
      InsecureTrustManager trustManager = new InsecureTrustManager();

      // Only the host and port of url are passed on. The path of url is never requested.
      RestSettings httpClientSettings = new RestSettings(UriHelper.mkUri(url.getHost(), url.getPort()), 60000, 2,
            new NoopHostnameVerifier(), null, trustManager, null);

      try(RestClient client = (RestClient) new RestFactory().acquire(httpClientSettings)) {
         // do GET request so the trust manager sees the server certificate
         // response is not used
         client.get("/", String.class);  
      } catch (Exception e){
         // the certificate may already have been captured even if the request itself failed,
         // in that case there is no reason to throw an exception here
         if (trustManager.getLastSeenCert() == null) {
            log.warn("Request to obtain certificate from {} resulted in error", url, e);
            throw new FailedToRetrieveCertificateException(url.toString());
         }
      }
      // This is also reached when the request succeeded but no certificate was recorded.
      if (trustManager.getLastSeenCert() == null) {
         log.warn("Last seen certificate from {} is unavailable", url.toString());
         throw new FailedToRetrieveCertificateException(url.toString());
      }

      return trustManager.getLastSeenCert();
   }

}
