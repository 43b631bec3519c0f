// Stand-in for the virtualization manager's binding type vim.AboutInfo (product name, version and API version).
package com.vmware.vim.binding.vim;

public class AboutInfo {
   public String name;
   public String fullName;
   public String version;
   public String build;
   public String apiVersion;
   public String instanceUuid;

   public String getName() { return name; }
   public String getFullName() { return fullName; }
   public String getVersion() { return version; }
   public String getBuild() { return build; }
   public String getApiVersion() { return apiVersion; }
   public String getInstanceUuid() { return instanceUuid; }
}
