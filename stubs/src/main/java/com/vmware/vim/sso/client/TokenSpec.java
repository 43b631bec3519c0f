// Stand-in for the virtualization manager client library's vim.sso.client.TokenSpec.
package com.vmware.vim.sso.client;

public class TokenSpec {
}
