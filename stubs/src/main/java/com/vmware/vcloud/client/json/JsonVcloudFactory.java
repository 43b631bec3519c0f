// Stand-in for the cloud director JSON client's JsonVcloudFactory: builds a JSON client and logs it in with the settings' authenticator.
package com.vmware.vcloud.client.json;

import com.vmware.resource.ResourceFactory;
import com.vmware.vcloud.client.StandInConnection;
import com.vmware.vcloud.client.VcloudSettings;

public class JsonVcloudFactory implements ResourceFactory<JsonVcloudClient, VcloudSettings> {
   @Override
   public JsonVcloudClient acquire(VcloudSettings settings) {
      JsonVcloudClient client = new JsonVcloudClient(settings);
      return StandInConnection.login(client, settings);
   }
}
