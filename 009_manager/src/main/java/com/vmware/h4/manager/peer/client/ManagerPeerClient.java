/*
 * Wraps the inherited ManagerClient request helpers with the private calls one manager makes to a
 * paired peer manager: swapping pairing details, swapping tunnel routes, reading the peer's health
 * and deleting a site record by id. Every path is relative to the base URI the client was built
 * with. The client is not changed in place; each with* override builds a new ManagerPeerClient
 * from the current fields with one replaced and always carries the site name along, so copies made
 * during API version negotiation still know which peer they serve.
 */
package com.vmware.h4.manager.peer.client;

import com.vmware.h4.common.peer.PeerPairDetails;
import com.vmware.h4.manager.client.Constants;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.manager.peer.PeerConnectionHealth;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.SuccessChecker;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.tnexus.client.model.DestinationGroup;

import java.net.URI;
import java.util.UUID;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class ManagerPeerClient extends ManagerClient {
  /**
   * Site name of the peer, passed through every copy made by the with* methods.
   */
  public final String site;

  public ManagerPeerClient(URI baseURI,
                           CloseableHttpClient httpClient,
                           CookieStore cookieStore,
                           SuccessChecker defaultSuccessChecker,
                           ErrorDeserializer defaultErrorDeserializer,
                           HeadersSupplier defaultHeadersSupplier,
                           JsonConverter jsonConverter, String site) {
    super(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter);
    this.site = site;
  }

  /**
   * Takes an explicit API version; the with* copies use this constructor so a negotiated version
   * is kept.
   */
  public ManagerPeerClient(URI baseURI,
                           CloseableHttpClient httpClient,
                           CookieStore cookieStore,
                           SuccessChecker defaultSuccessChecker,
                           ErrorDeserializer defaultErrorDeserializer,
                           HeadersSupplier defaultHeadersSupplier,
                           JsonConverter jsonConverter,
                           String apiVersion, String site) {
    super(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
    this.site = site;
  }

  /**
   * POSTs the local pairing details and returns the peer's own details parsed from the response
   * body.
   */
  public PeerPairDetails exchangeDetails(PeerPairDetails peerPairDetails) {
    return exchange(HttpMethod.POST,
            "/private/sites/details",
            peerPairDetails,
            null,
            PeerPairDetails.class);
  }

  /**
   * PUTs the local tunnel destination group and gets the peer's group back in the response; the
   * health monitor calls this once a connection is created.
   */
  public DestinationGroup exchangeRoutes(DestinationGroup destinationGroup) {
    return exchange(HttpMethod.PUT,
            "/private/tunnel-routes",
            destinationGroup,
            null,
            DestinationGroup.class);
  }

  /**
   * Reads the peer's health record, which the factory uses to negotiate the API version and the
   * health monitor uses for reboot detection and the peer's view of the return link.
   */
  public PeerConnectionHealth peerCheckHealth() {
    return get("/private/peer-health",
            PeerConnectionHealth.class);
  }

  /**
   * Sends DELETE to the site path built from the id and returns the peer's task for it rather than
   * waiting for the deletion.
   */
  public ApiTask<Void> deletePeerInternal(UUID id) {
    return exchange(HttpMethod.DELETE,
            String.format(Constants.PRIVATE_SITES_BY_ID_FMT, id),
            null,
            null,
            TASK_OF_VOID);
  }

  @Override
  public ManagerPeerClient withApiVersion(String apiVersion) {
    return new ManagerPeerClient(baseURI, httpClient, cookieStore,
        defaultSuccessChecker, defaultErrorDeserializer, defaultHeadersSupplier,
        jsonConverter, apiVersion, site);
  }

  @Override
  public ManagerPeerClient withJsonConverter(JsonConverter jsonConverter) {
    return new ManagerPeerClient(baseURI, httpClient, cookieStore,
            defaultSuccessChecker, defaultErrorDeserializer, defaultHeadersSupplier,
            jsonConverter, apiVersion, site);
  }

  @Override
  public ManagerPeerClient withErrorDeserializer(ErrorDeserializer errorDeserializer) {
    return new ManagerPeerClient(baseURI, httpClient, cookieStore,
            defaultSuccessChecker, errorDeserializer, defaultHeadersSupplier,
            jsonConverter, apiVersion, site);
  }

  /**
   * The declared return type is ManagerClient although the object is a ManagerPeerClient, so
   * callers need a cast to reach the peer calls.
   */
  @Override
  public ManagerClient withHeadersSupplier(HeadersSupplier supplier) {
    return new ManagerPeerClient(baseURI, httpClient, cookieStore,
            defaultSuccessChecker, defaultErrorDeserializer, supplier,
            jsonConverter, apiVersion, site);
  }
}
