// Stand-in for the virtualization manager client library's HTTP settings: address, timeout, trust and binding version of a connection.
package com.vmware.vlsi.client.http;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

public class HttpSettings implements Cloneable {
   private String protocol;
   private String host;
   private int port;
   private String path;
   private int timeout;
   private Object clientCertificate;
   private ThumbprintVerifier thumbprintVerifier;
   private Class<?> version;

   public HttpSettings(String protocol, String host, int port, String path, Object proxy, Object proxyCredentials,
         int maxConnPerRoute, int maxConn, int timeout, Object clientCertificate, Object trustStore,
         ThumbprintVerifier thumbprintVerifier, Object executorFactory, Object cookieStore, Class<?> version,
         Object vmodlContext, Object converter, Object logger, Object extra) {
      this.protocol = protocol;
      this.host = host;
      this.port = port;
      this.path = path;
      this.timeout = timeout;
      this.clientCertificate = clientCertificate;
      this.thumbprintVerifier = thumbprintVerifier;
      this.version = version;
   }

   public HttpSettings(URI uri, ThumbprintVerifier thumbprintVerifier, Class<?> version) {
      this(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath(), null, null, -1, 20, 30000, null, null,
            thumbprintVerifier, null, null, version, null, null, null, null);
   }

   private HttpSettings copy() {
      try {
         return (HttpSettings) clone();
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }

   public String getProtocol() { return protocol; }
   public String getHost() { return host; }
   public int getPort() { return port; }
   public String getPath() { return path; }
   public int getTimeout() { return timeout; }
   public Object getClientCertificate() { return clientCertificate; }
   public ThumbprintVerifier getThumbprintVerifier() { return thumbprintVerifier; }
   public Class<?> getVersion() { return version; }

   public HttpSettings setVersion(Class<?> version) {
      HttpSettings s = copy();
      s.version = version;
      return s;
   }

   public HttpSettings setTimeout(int timeout) {
      HttpSettings s = copy();
      s.timeout = timeout;
      return s;
   }

   public HttpSettings setHost(String host) {
      HttpSettings s = copy();
      s.host = host;
      return s;
   }

   public HttpSettings setUri(URI uri) {
      HttpSettings s = copy();
      s.protocol = uri.getScheme();
      s.host = uri.getHost();
      s.port = uri.getPort();
      s.path = uri.getPath();
      return s;
   }

   public HttpSettings setThumbprintVerifier(ThumbprintVerifier verifier) {
      HttpSettings s = copy();
      s.thumbprintVerifier = verifier;
      return s;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof HttpSettings)) {
         return false;
      }
      HttpSettings s = (HttpSettings) o;
      return Objects.equals(makeUri(), s.makeUri()) && timeout == s.timeout && Objects.equals(version, s.version)
            && Objects.equals(thumbprintVerifier, s.thumbprintVerifier) && Objects.equals(clientCertificate, s.clientCertificate);
   }

   @Override
   public int hashCode() {
      return Objects.hash(makeUri(), timeout, version);
   }

   public URI makeUri() {
      try {
         return new URI(protocol, null, host, port, path == null || path.isEmpty() ? null : path, null, null);
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException(e);
      }
   }
}
