// Stand-in for the virtualization manager's binding version marker vim.version.version11 (API 6.7).
package com.vmware.vim.binding.vim.version;

import com.vmware.vim.binding.vmodl.versionId;

@versionId("6.7")
public class version11 {
}
