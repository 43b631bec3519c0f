// Stand-in for the virtualization manager client library's user name and password login, checked against the sign-in service's users.
package com.vmware.vlsi.client.vc;

import com.vmware.vlsi.client.Authenticator;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.exception.InvalidVcLoginException;
import com.vmware.vlsi.sim.Sso;

public class CredentialsVcAuth extends Authenticator {
   private final String user;
   private final String password;

   public CredentialsVcAuth(String user, String password, String locale) {
      this.user = user;
      this.password = password;
   }

   @Override
   public String login(VlsiConnection connection) {
      if (!Sso.check(user, password)) {
         throw new InvalidVcLoginException();
      }
      return Sso.qualify(user);
   }

   @Override
   protected Object credentials() {
      return user + "\n" + password;
   }
}
