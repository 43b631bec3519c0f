// Stand-in for the virtualization manager client library's authenticator: the base logs nobody in (anonymous session).
package com.vmware.vlsi.client;

public class Authenticator {
   // Returns the user name the session belongs to, or null for an anonymous session; throws when refused.
   public String login(VlsiConnection connection) {
      return null;
   }

   // Authenticators are equal when they log in the same way (same class and credentials), so equal settings share a cached connection.
   protected Object credentials() {
      return null;
   }

   @Override
   public boolean equals(Object o) {
      return o != null && o.getClass() == getClass() && java.util.Objects.equals(credentials(), ((Authenticator) o).credentials());
   }

   @Override
   public int hashCode() {
      return java.util.Objects.hash(getClass(), credentials());
   }
}
