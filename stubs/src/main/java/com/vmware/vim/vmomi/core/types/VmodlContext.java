// Stand-in for the virtualization manager client library's vim.vmomi.core.types.VmodlContext.
package com.vmware.vim.vmomi.core.types;

public class VmodlContext {
}
