// Stand-in for the virtualization manager's binding version marker vim.version.version9 (API 6.0).
package com.vmware.vim.binding.vim.version;

import com.vmware.vim.binding.vmodl.versionId;

@versionId("6.0")
public class version9 {
}
