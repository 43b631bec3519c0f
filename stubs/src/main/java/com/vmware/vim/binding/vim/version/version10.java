// Stand-in for the virtualization manager's binding version marker vim.version.version10 (API 6.5).
package com.vmware.vim.binding.vim.version;

import com.vmware.vim.binding.vmodl.versionId;

@versionId("6.5")
public class version10 {
}
