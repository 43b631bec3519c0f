// Stand-in for the virtualization manager's binding type vim.host.SslThumbprintInfo.
package com.vmware.vim.binding.vim.host;

/**
 * Setters only here; the binding type also offers getters.
 */
public class SslThumbprintInfo {
   public String principal;
   public String ownerTag;
   public String[] sslThumbprints;

   public void setPrincipal(String principal) { this.principal = principal; }
   public void setOwnerTag(String ownerTag) { this.ownerTag = ownerTag; }
   public void setSslThumbprints(String[] sslThumbprints) { this.sslThumbprints = sslThumbprints; }
}
