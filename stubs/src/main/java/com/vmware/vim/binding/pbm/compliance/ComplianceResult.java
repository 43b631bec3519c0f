// Stand-in for the virtualization manager's binding type pbm.compliance.ComplianceResult.
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;

public class ComplianceResult {
   public ServerObjectRef entity;
   public ProfileId profile;
   public String complianceStatus;

   public ServerObjectRef getEntity() { return entity; }
   public ProfileId getProfile() { return profile; }
   public String getComplianceStatus() { return complianceStatus; }
}
