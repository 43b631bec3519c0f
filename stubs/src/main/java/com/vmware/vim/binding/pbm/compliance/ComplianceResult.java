// Stand-in for the virtualization manager's binding type pbm.compliance.ComplianceResult.
package com.vmware.vim.binding.pbm.compliance;

public class ComplianceResult {
}
