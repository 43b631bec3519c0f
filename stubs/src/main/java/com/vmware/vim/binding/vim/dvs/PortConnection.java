// Stand-in for the virtualization manager's binding type vim.dvs.PortConnection.
package com.vmware.vim.binding.vim.dvs;

/**
 * Lacks the public type's connectionCookie field.
 */
public class PortConnection {
   public String switchUuid;
   public String portgroupKey;
   public String portKey;

   public String getSwitchUuid() { return switchUuid; }
   public void setSwitchUuid(String switchUuid) { this.switchUuid = switchUuid; }
   public String getPortgroupKey() { return portgroupKey; }
   public void setPortgroupKey(String portgroupKey) { this.portgroupKey = portgroupKey; }
   public String getPortKey() { return portKey; }
   public void setPortKey(String portKey) { this.portKey = portKey; }
}
