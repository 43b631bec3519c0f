// Stand-in for the virtualization manager client library's vim.sso.client.exception.AuthenticationFailedException.
package com.vmware.vim.sso.client.exception;

public class AuthenticationFailedException extends RuntimeException {
}
