// Stand-in for the cloud director JSON API model VcdPluginDetails: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class VcdPluginDetails {
   public final String pluginName;
   public final String description;
   public final String version;
   public final String vendor;
   public final String license;
   public final String link;
   public final boolean providerScoped;
   public VcdPluginDetails(String pluginName, String description, String version, String vendor, String license, String link, boolean providerScoped) {
      this.pluginName = pluginName;
      this.description = description;
      this.version = version;
      this.vendor = vendor;
      this.license = license;
      this.link = link;
      this.providerScoped = providerScoped;
   }
   public VcdPluginDetails(String pluginName, String description, String version, String vendor, String license) { this(pluginName, description, version, vendor, license, null, true); }
   public VcdPluginDetails withLink(String link) { return new VcdPluginDetails(pluginName, description, version, vendor, license, link, providerScoped); }
   public VcdPluginDetails withPluginName(String name) { return new VcdPluginDetails(name, description, version, vendor, license, link, providerScoped); }
   public VcdPluginDetails withProviderScoped(boolean scoped) { return new VcdPluginDetails(pluginName, description, version, vendor, license, link, scoped); }
}
