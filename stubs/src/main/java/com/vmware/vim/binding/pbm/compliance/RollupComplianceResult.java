// Stand-in for the virtualization manager's binding type pbm.compliance.RollupComplianceResult.
package com.vmware.vim.binding.pbm.compliance;

public class RollupComplianceResult {
}
