/*
 * Creates peer manager clients for the client cache and fits each to the peer's API version before
 * handing it out. mkClient builds a bare client whose error deserializer reports
 * NotAuthenticatedException as RemoteAuthenticationFailureException. acquire then calls the peer's
 * health endpoint, negotiates a version from the reported one, rebuilds the client for that
 * version, stores the version on the peer record and moves over the cached client's close handler.
 * If any of these steps fails, the bare client is closed and the original exception is rethrown.
 */
package com.vmware.h4.manager.peer.client;

import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.common.H4ClientFactory;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.manager.peer.PeerConnectionHealth;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.rest.client.http.ErrorDeserializer;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerPeerFactory extends H4ClientFactory<ManagerPeerClient,
        ManagerPeerSettings> {
  private static final Logger log = LoggerFactory.getLogger(ManagerPeerFactory.class);

  protected final PeerRepo peerRepo;

  public ManagerPeerFactory(PeerRepo peerRepo) {
    this.peerRepo = peerRepo;
  }

  @Override
  protected ManagerPeerClient mkClient(ManagerPeerSettings settings,
                                       CloseableHttpClient httpClient,
                                       CookieStore cookieStore) {
    // No success checker is given, and the site comes from the settings.
    return new ManagerPeerClient(
            settings.baseURI,
            httpClient,
            cookieStore,
            null,
            initErrorDeserializer(errorDeserializer(converter)),
            headersSupplier,
            converter, settings.site);
  }

  /**
   * Delegates to the given deserializer and swaps only NotAuthenticatedException for
   * RemoteAuthenticationFailureException; every other result is returned unchanged.
   */
  protected ErrorDeserializer initErrorDeserializer(ErrorDeserializer errorDeserializer) {
    return (responseCode, reason, headers, responseStream) -> {
      RuntimeException result = errorDeserializer.deserialize(
              responseCode, reason, headers, responseStream);
      if (result instanceof NotAuthenticatedException) {
        return new RemoteAuthenticationFailureException();
      }
      return result;
    };
  }

  @Override
  public ManagerPeerClient acquire(ManagerPeerSettings settings) {
    ManagerPeerClient client = super.acquire(settings);
    try {
      final PeerConnectionHealth healthInfo = client.peerCheckHealth();
      final String apiVersion = ApiVersion.negotiateVersion(healthInfo.apiVersion);
      // withApiVersion builds a new client, and the constructor takes no close handler, so the
      // cached client's handler is copied onto the result before it is returned.
      ManagerPeerClient newClient = postConfigure(client.withApiVersion(apiVersion), settings);
      newClient = newClient.withErrorDeserializer(initErrorDeserializer(newClient.defaultErrorDeserializer));
      // The negotiated version is written to the peer record before the client is returned.
      peerRepo.updateApiVersion(settings.id, apiVersion);
      newClient.setCloseHandler(client.getCloseHandler());
      return newClient;
    } catch (Exception e) {
      // A failure while closing is logged rather than thrown, so the caller sees the original
      // exception.
      try {
        client.close();
      } catch (Exception e2) {
        log.warn("Additional fault while closing peer manager connection", e2);
      }
      throw e;
    }
  }

  @Override
  protected ManagerPeerClient postConfigure(ManagerPeerClient client, ManagerPeerSettings settings) {
    // Base configuration is skipped when no API version is set on the client.
    if (client.apiVersion == null) {
      return client;
    } else {
      return super.postConfigure(client, settings);
    }
  }
}
