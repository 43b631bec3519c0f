// Stand-in for the virtualization manager client library's source of tokens for one site.
package com.vmware.vlsi.client.sso.tokenstore;

public interface TokenRetriever {
   TokenInfo retrieveToken();

   TokenInfo retrieveDelegatedToken(String delegateTo);

   void shutdown();
}
