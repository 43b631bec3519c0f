// Stand-in for the virtualization manager client library's sign-in administration authenticator (by token).
package com.vmware.vlsi.client.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vlsi.client.Authenticator;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.sim.Sso;

import java.security.PrivateKey;

public class SsoAdminServiceAuthenticator extends Authenticator {
   private final SamlToken token;

   /**
    * The private key is ignored here; the library signs requests made with a holder-of-key token
    * with it.
    */
   public SsoAdminServiceAuthenticator(PrivateKey privateKey, SamlToken token) {
      this.token = token;
   }

   @Override
   public String login(VlsiConnection connection) {
      if (!Sso.valid(token)) {
         throw new SsoException("Invalid or expired token", null);
      }
      return token.getSubject().getName() + "@" + token.getSubject().getDomain();
   }

   @Override
   protected Object credentials() {
      return token.getId();
   }
}
