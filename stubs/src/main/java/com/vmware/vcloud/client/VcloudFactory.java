// Stand-in for the cloud director client's VcloudFactory: builds a client for the settings and logs it in with their authenticator.
package com.vmware.vcloud.client;

import com.vmware.resource.ResourceFactory;

public class VcloudFactory implements ResourceFactory<VcloudClient, VcloudSettings> {
   @Override
   public VcloudClient acquire(VcloudSettings settings) {
      return StandInConnection.login(new VcloudClient(settings), settings);
   }
}
