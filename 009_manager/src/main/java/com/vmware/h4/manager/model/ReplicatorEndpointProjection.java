/*
 * Exposes a replicator's instance id and API URL. toEndpoint parses the URL and builds a
 * LocalService from the id, host and port; the port is -1 when the URL gives none.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.manager.api.model.LocalService;
import com.vmware.http.UriHelper;

import java.net.URI;
import java.util.UUID;

public interface ReplicatorEndpointProjection
{
   UUID getInstanceId();
   String getApiUrl();

   default LocalService toEndpoint()
   {
      URI apiUrl = UriHelper.mkUri(getApiUrl());

      return new LocalService(
         false,
         getInstanceId(),
         apiUrl.getHost(),
         apiUrl.getPort()
      );
   }
}
