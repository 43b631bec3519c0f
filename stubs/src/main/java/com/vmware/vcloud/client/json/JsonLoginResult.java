// Stand-in for the cloud director JSON client's JsonLoginResult: the session (user and org) and access token of a login.
package com.vmware.vcloud.client.json;

import com.vmware.vcloud.client.json.model.EntityRef;

public class JsonLoginResult {
   public final Session session;
   public final String accessToken;

   public JsonLoginResult(Session session, String accessToken) {
      this.session = session;
      this.accessToken = accessToken;
   }

   public static class Session {
      public final EntityRef user;
      public final EntityRef org;

      public Session(EntityRef user, EntityRef org) {
         this.user = user;
         this.org = org;
      }
   }
}
