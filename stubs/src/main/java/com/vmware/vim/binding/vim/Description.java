// Stand-in for the virtualization manager's binding type vim.Description (label and summary).
package com.vmware.vim.binding.vim;

public class Description {
   public String label;
   public String summary;

   public String getLabel() { return label; }
   public void setLabel(String label) { this.label = label; }
   public String getSummary() { return summary; }
   public void setSummary(String summary) { this.summary = summary; }
}
