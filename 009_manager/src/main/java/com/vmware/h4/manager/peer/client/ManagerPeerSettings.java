/*
 * Connection settings for one peer manager: everything ManagerSettings holds, plus the peer's
 * public API address and site name. The connector builds one per request and passes it to the
 * client cache and the health callbacks. The with* overrides rebuild the object from every field
 * so the two extra fields survive a change. equals and hashCode extend the parent's versions, so
 * settings that differ only in site or public address are unequal.
 */
package com.vmware.h4.manager.peer.client;

import com.vmware.h4.manager.client.ManagerSettings;
import com.vmware.rest.client.Authenticator;
import com.vmware.util.ClientCertificate;

import java.net.URI;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public class ManagerPeerSettings extends ManagerSettings {
  public final String publicApiAddress;
  public final String site;

  @SuppressWarnings({"checkstyle:parametername"})
  public ManagerPeerSettings(URI baseURI,
                             int timeout,
                             int maxConn,
                             String sniHostname,
                             HostnameVerifier hostnameVerifier,
                             ClientCertificate clientCertificate,
                             TrustManager trustManager,
                             Authenticator authenticator,
                             UUID id,
                             String publicApiAddress, String site) {
    // The id goes to the parent; the health monitor and repositories use it to identify the peer.
    super(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate, trustManager, authenticator, id);
    this.publicApiAddress = publicApiAddress;
    this.site = site;
  }

  @Override
  public String toString() {
    // Certificate, trust manager and authenticator appear as their own toString output.
    return "ManagerPeerSettings{" +
            "publicApiAddress='" + publicApiAddress + '\'' +
            ", site='" + site + '\'' +
            ", id=" + id +
            ", baseURI=" + baseURI +
            ", timeout=" + timeout +
            ", maxConn=" + maxConn +
            ", sniHostname='" + sniHostname + '\'' +
            ", hostnameVerifier=" + hostnameVerifier +
            ", clientCertificate=" + clientCertificate +
            ", trustManager=" + trustManager +
            ", authenticator=" + authenticator +
            '}';
  }

  @Override
  public ManagerPeerSettings withClientCertificate(ClientCertificate clientCertificate) {
    // Replaces only the certificate and keeps publicApiAddress and site.
    return new ManagerPeerSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate, trustManager, authenticator, id, publicApiAddress, site);
  }

  @Override
  public ManagerPeerSettings withAuthenticator(Authenticator authenticator) {
    // Replaces only the authenticator and keeps all other fields.
    return new ManagerPeerSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate, trustManager, authenticator, id, publicApiAddress, site);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The class comparison keeps equals symmetric: a plain ManagerSettings never equals a
    // ManagerPeerSettings.
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    ManagerPeerSettings that = (ManagerPeerSettings) o;
    return Objects.equals(publicApiAddress, that.publicApiAddress) &&
            Objects.equals(site, that.site);
  }

  @Override
  public int hashCode() {
    // The parent hash is combined with the same two fields equals checks, so equal settings always
    // hash alike.
    return Objects.hash(super.hashCode(), publicApiAddress, site);
  }
}
