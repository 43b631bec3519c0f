// Stand-in for the virtualization manager client library's vim.sso.client.SamlToken.
package com.vmware.vim.sso.client;

public class SamlToken {
}
