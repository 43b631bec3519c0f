// Stand-in for the virtualization manager client library's vim.sso.client.exception.ServerCommunicationException.
package com.vmware.vim.sso.client.exception;

public class ServerCommunicationException extends RuntimeException {
}
