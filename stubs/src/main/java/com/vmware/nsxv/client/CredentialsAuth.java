// Stand-in for the network manager client's CredentialsAuth: user name and password for a network manager.
package com.vmware.nsxv.client;

import com.vmware.rest.client.Authenticator;

import java.util.Objects;

public class CredentialsAuth extends Authenticator {
   public final String username;
   public final String password;

   public CredentialsAuth(String username, String password) {
      this.username = username;
      this.password = password;
   }

   @Override
   public boolean equals(Object o) {
      return super.equals(o) && Objects.equals(username, ((CredentialsAuth) o).username) && Objects.equals(password, ((CredentialsAuth) o).password);
   }

   @Override
   public int hashCode() {
      return Objects.hash(username, password);
   }
}
