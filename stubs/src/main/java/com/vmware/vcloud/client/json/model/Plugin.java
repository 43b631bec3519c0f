// Stand-in for the cloud director JSON API model Plugin: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class Plugin {
   public final String id;
   public final String pluginName;
   public final String link;
   public Plugin(String id, String pluginName, String link) {
      this.id = id;
      this.pluginName = pluginName;
      this.link = link;
   }
}
