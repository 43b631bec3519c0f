// Stand-in for the virtualization manager's binding type vim.Extension (a registered plugin and its servers and clients).
package com.vmware.vim.binding.vim;

import java.util.Calendar;

/**
 * Keeps a handful of the public extension's fields, leaving out type, subjectName and the task,
 * event, fault and privilege lists; company and description have setters but no getters here.
 */
public class Extension {
   public String key;
   public String version;
   public String company;
   public Description description;
   public ServerInfo[] server;
   public ClientInfo[] client;
   public Calendar lastHeartbeatTime;

   public String getKey() { return key; }
   public void setKey(String key) { this.key = key; }
   public String getVersion() { return version; }
   public void setVersion(String version) { this.version = version; }
   public void setCompany(String company) { this.company = company; }
   public void setDescription(Description description) { this.description = description; }
   public ServerInfo[] getServer() { return server; }
   public void setServer(ServerInfo[] server) { this.server = server; }
   public ClientInfo[] getClient() { return client; }
   public void setClient(ClientInfo[] client) { this.client = client; }
   public void setLastHeartbeatTime(Calendar lastHeartbeatTime) { this.lastHeartbeatTime = lastHeartbeatTime; }

   public static class ServerInfo {
      public String url;
      public Description description;
      public String company;
      public String type;
      public String[] adminEmail;
      public String serverThumbprint;

      public String getUrl() { return url; }
      public void setUrl(String url) { this.url = url; }
      public Description getDescription() { return description; }
      public void setDescription(Description description) { this.description = description; }
      public void setCompany(String company) { this.company = company; }
      public String getType() { return type; }
      public void setType(String type) { this.type = type; }
      public void setAdminEmail(String[] adminEmail) { this.adminEmail = adminEmail; }
      public String getServerThumbprint() { return serverThumbprint; }
      public void setServerThumbprint(String serverThumbprint) { this.serverThumbprint = serverThumbprint; }
   }

   public static class ClientInfo {
      public String version;
      public Description description;
      public String company;
      public String type;
      public String url;

      public String getVersion() { return version; }
      public void setVersion(String version) { this.version = version; }
      public void setDescription(Description description) { this.description = description; }
      public void setCompany(String company) { this.company = company; }
      public String getType() { return type; }
      public void setType(String type) { this.type = type; }
      public String getUrl() { return url; }
      public void setUrl(String url) { this.url = url; }
   }
}
