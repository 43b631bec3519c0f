// Stand-in for the virtualization manager client library's login with a token of the sign-in service.
package com.vmware.vlsi.client.vc;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vlsi.client.Authenticator;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.exception.InvalidVcLoginException;
import com.vmware.vlsi.sim.Sso;

import java.security.PrivateKey;

public class SsoVcAuth extends Authenticator {
   private final SamlToken token;

   /**
    * The private key and locale are ignored here; the library signs requests made with a
    * holder-of-key token with the key.
    */
   public SsoVcAuth(PrivateKey privateKey, SamlToken token, String locale) {
      this.token = token;
   }

   @Override
   public String login(VlsiConnection connection) {
      if (!Sso.valid(token)) {
         throw new InvalidVcLoginException();
      }
      return token.getSubject().getName() + "@" + token.getSubject().getDomain();
   }

   @Override
   protected Object credentials() {
      return token.getId();
   }
}
