// Stand-in for the cloud director client's CredentialsAuth: logs in with user@org and password, and logs out on close.
package com.vmware.vcloud.client.auth;

import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.Authenticator;
import com.vmware.vcloud.client.StandInConnection;

import java.util.Objects;

public class CredentialsAuth extends Authenticator {
   public final String username;
   public final String password;

   public CredentialsAuth(String username, String password) {
      this.username = username;
      this.password = password;
   }

   @Override
   public AbstractRestClient login(AbstractRestClient connection) {
      ((StandInConnection) connection).loginWithCredentials(username, password);
      return connection;
   }

   @Override
   public void logout(AbstractRestClient connection) {
      ((StandInConnection) connection).logout();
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
