// Stand-in for the virtualization manager client library's token with its holder's private key.
package com.vmware.vlsi.client.sso.tokenstore;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public class TokenInfo {
   private final PrivateKey privateKey;
   private final SamlToken token;

   public TokenInfo(PrivateKey privateKey, SamlToken token) {
      this.privateKey = privateKey;
      this.token = token;
   }

   public PrivateKey getPrivateKey() { return privateKey; }
   public SamlToken getToken() { return token; }
}
