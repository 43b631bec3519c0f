// Stand-in for the cloud director client's AccessTokenAuth: joins the session of an access token; closing the client keeps the session.
package com.vmware.vcloud.client.auth;

import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.Authenticator;
import com.vmware.vcloud.client.StandInConnection;

import java.util.Objects;

public class AccessTokenAuth extends Authenticator {
   public final String accessToken;
   public final String context;

   public AccessTokenAuth(String accessToken, String context) {
      this.accessToken = accessToken;
      this.context = context;
   }

   @Override
   public AbstractRestClient login(AbstractRestClient connection) {
      ((StandInConnection) connection).loginByToken(accessToken, context);
      return connection;
   }

   @Override
   public boolean equals(Object o) {
      return super.equals(o) && Objects.equals(accessToken, ((AccessTokenAuth) o).accessToken) && Objects.equals(context, ((AccessTokenAuth) o).context);
   }

   @Override
   public int hashCode() {
      return Objects.hash(accessToken, context);
   }
}
