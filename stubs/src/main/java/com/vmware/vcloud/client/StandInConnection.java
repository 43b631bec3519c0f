// Stand-in for the cloud director's login session: checks the login it is given against the stand-in's users and keeps the session token.
package com.vmware.vcloud.client;

import com.vmware.rest.client.AbstractRestClient;
import com.vmware.vcloud.client.exception.VcloudAuthenticationException;
import com.vmware.vcloud.client.exception.VcloudException;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.UUID;

public abstract class StandInConnection extends AbstractRestClient {
   public final VcloudSettings settings;
   protected final StandInCloud cloud = StandInCloud.get();
   protected StandInCloud.User user;
   protected String accessToken;

   protected StandInConnection(VcloudSettings settings) {
      super(settings.baseURI, null, null);
      this.settings = settings;
   }

   public void loginWithCredentials(String username, String password) {
      int at = username == null ? -1 : username.lastIndexOf('@');
      StandInCloud.User u = at < 0 ? null : cloud.user(username.substring(0, at), username.substring(at + 1)).orElse(null);
      if (u == null || !u.enabled || password == null || !password.equals(u.password)) {
         throw new VcloudAuthenticationException("Invalid credentials for " + username);
      }
      start(u);
   }

   public void loginByToken(String token, String org) {
      StandInCloud.User u = token == null ? null : cloud.tokens.get(token);
      if (u == null || (org != null && !org.isEmpty() && !org.equalsIgnoreCase(u.org) && !"System".equalsIgnoreCase(u.org))) {
         throw new VcloudAuthenticationException("Invalid or expired session");
      }
      user = u;
      accessToken = token;
      onLogin();
   }

   public void loginByApiToken(String apiToken, String org) {
      StandInCloud.User u = cloud.users.stream()
            .filter(x -> apiToken != null && apiToken.equals(x.apiToken) && x.org.equalsIgnoreCase(org) && x.enabled)
            .findFirst().orElseThrow(() -> new VcloudAuthenticationException("Invalid API token for org " + org));
      start(u);
   }

   private void start(StandInCloud.User u) {
      user = u;
      accessToken = UUID.randomUUID().toString();
      cloud.tokens.put(accessToken, u);
      onLogin();
   }

   protected void onLogin() {
   }

   public static <C extends StandInConnection> C login(C client, VcloudSettings settings) {
      if (settings.authenticator != null) {
         settings.authenticator.login(client);
         client.setCloseHandler(() -> settings.authenticator.logout(client));
      }
      return client;
   }

   @Override
   public void close() {
      super.close();
      cloud.save();
   }

   public void logout() {
      if (accessToken != null) {
         cloud.tokens.remove(accessToken);
      }
      user = null;
   }

   protected StandInCloud.User user() {
      if (user == null) {
         throw new VcloudAuthenticationException("Not logged in");
      }
      return user;
   }

   protected boolean isSystem() {
      return "System".equalsIgnoreCase(user().org);
   }

   protected void requireSystem() {
      if (!isSystem()) {
         throw new VcloudException(403, "Only a System administrator may do this");
      }
   }

   protected static VcloudException notFound(String what, String id) {
      return new VcloudException(404, "No " + what + " with id " + id);
   }

   protected static String id(String idOrUrnOrHref) {
      return VcdApiUtil.href2id(idOrUrnOrHref);
   }

   // A VDC of the signed-in user's org (any VDC for a System administrator).
   protected StandInCloud.Vdc vdc(String id) {
      StandInCloud.Vdc v = cloud.vdc(id(id)).orElseThrow(() -> notFound("VDC", id));
      if (!isSystem() && !user().org.equalsIgnoreCase(v.org)) {
         throw notFound("VDC", id);
      }
      return v;
   }

   public String getAccessToken() {
      return accessToken;
   }

   public String getUsername() {
      return user().name;
   }

   public String getOrgName() {
      return user().org;
   }

   public UUID getOrgId() {
      return UUID.fromString(cloud.org(user().org).map(o -> o.id).orElseThrow(() -> new VcloudAuthenticationException("Unknown org")));
   }

   public String getUserId() {
      return "urn:vcloud:user:" + user().id;
   }
}
