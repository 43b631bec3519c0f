// Stand-in for the network manager client's NsxvSettings: connection settings of one network manager and its record id.
package com.vmware.nsxv.client;

import com.vmware.rest.client.Authenticator;
import com.vmware.rest.client.RestSettings;
import com.vmware.util.ClientCertificate;

import java.net.URI;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public class NsxvSettings extends RestSettings {
   public final UUID id;

   public NsxvSettings(URI baseURI, int timeout, int maxConn, String sniHostname, HostnameVerifier hostnameVerifier,
         ClientCertificate clientCertificate, TrustManager trustManager, Authenticator authenticator, UUID id) {
      super(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate, trustManager, authenticator);
      this.id = id;
   }
}
