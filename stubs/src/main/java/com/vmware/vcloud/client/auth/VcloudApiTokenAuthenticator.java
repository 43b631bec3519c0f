// Stand-in for the cloud director client's VcloudApiTokenAuthenticator: logs in with an org user's API token.
package com.vmware.vcloud.client.auth;

import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.Authenticator;
import com.vmware.vcloud.client.StandInConnection;

import java.util.Objects;

public class VcloudApiTokenAuthenticator extends Authenticator {
   public final String apiToken;
   public final String org;

   public VcloudApiTokenAuthenticator(String apiToken, String org) {
      this.apiToken = apiToken;
      this.org = org;
   }

   @Override
   public AbstractRestClient login(AbstractRestClient connection) {
      ((StandInConnection) connection).loginByApiToken(apiToken, org);
      return connection;
   }

   @Override
   public void logout(AbstractRestClient connection) {
      ((StandInConnection) connection).logout();
   }

   @Override
   public boolean equals(Object o) {
      return super.equals(o) && Objects.equals(apiToken, ((VcloudApiTokenAuthenticator) o).apiToken) && Objects.equals(org, ((VcloudApiTokenAuthenticator) o).org);
   }

   @Override
   public int hashCode() {
      return Objects.hash(apiToken, org);
   }
}
