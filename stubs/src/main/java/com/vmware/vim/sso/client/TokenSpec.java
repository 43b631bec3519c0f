// Stand-in for the sign-in service client's token request (its lifetime).
package com.vmware.vim.sso.client;

public class TokenSpec {
   private final long lifetimeSeconds;

   private TokenSpec(long lifetimeSeconds) {
      this.lifetimeSeconds = lifetimeSeconds;
   }

   public long getLifetimeSeconds() { return lifetimeSeconds; }

   // Builds a request for a token living the given seconds.
   public static class Builder {
      private final long lifetimeSeconds;

      public Builder(long lifetimeSeconds) {
         this.lifetimeSeconds = lifetimeSeconds;
      }

      public TokenSpec createTokenSpec() {
         return new TokenSpec(lifetimeSeconds);
      }
   }
}
