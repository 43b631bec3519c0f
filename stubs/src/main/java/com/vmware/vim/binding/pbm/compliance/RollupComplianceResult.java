// Stand-in for the virtualization manager's binding type pbm.compliance.RollupComplianceResult.
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;

public class RollupComplianceResult {
   public ServerObjectRef entity;
   public ComplianceResult[] result;

   public ServerObjectRef getEntity() { return entity; }
   public ComplianceResult[] getResult() { return result; }
}
