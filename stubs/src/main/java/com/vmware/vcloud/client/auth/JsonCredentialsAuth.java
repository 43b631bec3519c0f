// Stand-in for the cloud director client's JsonCredentialsAuth: the credentials login used by the JSON client.
package com.vmware.vcloud.client.auth;

public class JsonCredentialsAuth extends CredentialsAuth {
   public final boolean isAdmin;

   public JsonCredentialsAuth(String username, String password, boolean isAdmin) {
      super(username, password);
      this.isAdmin = isAdmin;
   }
}
