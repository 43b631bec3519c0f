// Stand-in for the virtualization manager client library's store of token sources by site.
package com.vmware.vlsi.client.sso.tokenstore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TokenStore {
   private final Map<String, TokenRetriever> sites = new ConcurrentHashMap<>();

   public void addSite(String site, TokenRetriever retriever) {
      sites.put(site, retriever);
   }

   public TokenInfo retrieveTokenInfo(String site) {
      TokenRetriever retriever = sites.get(site);
      if (retriever == null) {
         throw new NoTokenException(site);
      }
      try {
         return retriever.retrieveToken();
      } catch (NoTokenException e) {
         sites.remove(site);
         throw e;
      }
   }
}
