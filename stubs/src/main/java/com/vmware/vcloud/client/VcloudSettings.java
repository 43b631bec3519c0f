// Stand-in for the cloud director client's VcloudSettings: connection settings plus API version and query page size.
package com.vmware.vcloud.client;

import com.vmware.rest.client.Authenticator;
import com.vmware.rest.client.RestSettings;
import com.vmware.util.ClientCertificate;

import java.net.URI;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public class VcloudSettings extends RestSettings {
   public final String apiVersion;
   public final int queryPageSize;

   public VcloudSettings(URI baseURI, int timeout, int maxConn, HostnameVerifier hostnameVerifier, ClientCertificate clientCertificate,
         TrustManager trustManager, Authenticator authenticator, String apiVersion, int queryPageSize) {
      super(baseURI, timeout, maxConn, hostnameVerifier, clientCertificate, trustManager, authenticator);
      this.apiVersion = apiVersion;
      this.queryPageSize = queryPageSize;
   }

   @Override
   public VcloudSettings withAuthenticator(Authenticator authenticator) {
      return new VcloudSettings(baseURI, timeout, maxConn, hostnameVerifier, clientCertificate, trustManager, authenticator, apiVersion, queryPageSize);
   }

   @Override
   public VcloudSettings withTimeout(int timeout) {
      return new VcloudSettings(baseURI, timeout, maxConn, hostnameVerifier, clientCertificate, trustManager, authenticator, apiVersion, queryPageSize);
   }

   public VcloudSettings withBaseURI(URI baseURI) {
      return new VcloudSettings(baseURI, timeout, maxConn, hostnameVerifier, clientCertificate, trustManager, authenticator, apiVersion, queryPageSize);
   }

   public VcloudSettings withTrustManager(TrustManager trustManager) {
      return new VcloudSettings(baseURI, timeout, maxConn, hostnameVerifier, clientCertificate, trustManager, authenticator, apiVersion, queryPageSize);
   }

   @Override
   public boolean equals(Object o) {
      return super.equals(o) && Objects.equals(apiVersion, ((VcloudSettings) o).apiVersion) && queryPageSize == ((VcloudSettings) o).queryPageSize;
   }

   @Override
   public int hashCode() {
      return Objects.hash(super.hashCode(), apiVersion, queryPageSize);
   }

   public VcloudSettings withApiVersion(String apiVersion) {
      return new VcloudSettings(baseURI, timeout, maxConn, hostnameVerifier, clientCertificate, trustManager, authenticator, apiVersion, queryPageSize);
   }
}
