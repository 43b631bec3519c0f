// Stand-in for the virtualization manager client library's vlsi.client.sso.tokenstore.NoTokenException.
package com.vmware.vlsi.client.sso.tokenstore;

public class NoTokenException extends RuntimeException {
}
