// Stand-in for the virtualization manager client library's storage-policy login that reuses a virtualization manager session.
package com.vmware.vlsi.client.pbm;

import com.vmware.vlsi.client.Authenticator;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.exception.InvalidVcLoginException;
import com.vmware.vlsi.client.vc.VcConnection;

public class VcSessionAuth extends Authenticator {
   private final String sessionId;

   public VcSessionAuth(String sessionId) {
      this.sessionId = sessionId;
   }

   @Override
   public String login(VlsiConnection connection) {
      String user = VcConnection.sessions().get(sessionId);
      if (user == null) {
         throw new InvalidVcLoginException();
      }
      return user;
   }

   @Override
   protected Object credentials() {
      return sessionId;
   }
}
