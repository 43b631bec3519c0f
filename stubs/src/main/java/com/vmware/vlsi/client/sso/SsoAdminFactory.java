// Stand-in for the virtualization manager client library's factory of sign-in administration connections (token checked on connect).
package com.vmware.vlsi.client.sso;

import com.vmware.vlsi.client.VlsiSettings;

public class SsoAdminFactory {
   public SsoAdminConnection acquire(VlsiSettings settings) {
      if (settings.getAuthenticator() != null) {
         settings.getAuthenticator().login(null);
      }
      return new SsoAdminConnection();
   }
}
