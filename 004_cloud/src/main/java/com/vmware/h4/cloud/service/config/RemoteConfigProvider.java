/*
 * Answers ConfigProvider queries for a named remote site by asking that site's peer. Each call
 * acquires its own PeerClient for the site, makes one request and closes the client through
 * try-with-resources, so no connection is held between calls.
 */
package com.vmware.h4.cloud.service.config;

import com.vmware.h4.cloud.api.model.configuration.DataEngineInfo;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.client.PeerClient;

/**
 * H4 Replication configuration access and processing service. Remote instance
 * (to be invoked over REST on a remote site)
 *
 */
public class RemoteConfigProvider implements ConfigProvider {

   protected final PeerConnector peerConnector;
   protected final String site;

   public RemoteConfigProvider(PeerConnector peerConnector, String site) {
      this.peerConnector = peerConnector;
      this.site = site;
   }

   @Override
   public DataEngineInfo getDataEngineInfo() {
      try (PeerClient peer = peerConnector.acquire(site)) {
         return peer.getEngineInfo();
      }
   }

   @Override
   public boolean isSrcGuestCustSuppressed() {
      try (PeerClient peer = peerConnector.acquire(site)) {
         // Unwraps the boolean field from the peer's response object.
         return peer.isSrcGuestCustSuppressed().srcGuestCustSuppressed;
      }
   }
}
