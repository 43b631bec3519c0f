// Stand-in for the virtualization manager client library's vim.vmomi.core.types.impl.VmodlTypeImpl.
package com.vmware.vim.vmomi.core.types.impl;

public class VmodlTypeImpl {
}
