// Stand-in for the network manager client's NsxvFactory: connects to a network manager known to the cloud director stand-in.
package com.vmware.nsxv.client;

import com.vmware.nsxv.exception.NsxvAuthenticationException;
import com.vmware.resource.ResourceFactory;
import com.vmware.vcloud.client.StandInCloud;

public class NsxvFactory implements ResourceFactory<NsxvClient, NsxvSettings> {
   @Override
   public NsxvClient acquire(NsxvSettings settings) {
      String url = String.valueOf(settings.baseURI);
      StandInCloud.VimServer vc = StandInCloud.get().vcenters.stream()
            .filter(v -> v.nsxvUrl != null && url.contains(v.nsxvUrl.replaceAll("^https?://", "").replaceAll("/.*", "")))
            .findFirst().orElseThrow(() -> new NsxvAuthenticationException(url));
      if (!(settings.authenticator instanceof CredentialsAuth) || !((CredentialsAuth) settings.authenticator).username.equals(vc.nsxvUser)
            || !((CredentialsAuth) settings.authenticator).password.equals(vc.nsxvPassword)) {
         throw new NsxvAuthenticationException(url);
      }
      return new NsxvClient(settings, vc.id);
   }
}
