// Stand-in for the virtualization manager's binding type vim.host.SslThumbprintInfo.
package com.vmware.vim.binding.vim.host;

public class SslThumbprintInfo {
}
