// Stand-in for the virtualization manager client library's vlsi.client.sso.LsException.
package com.vmware.vlsi.client.sso;

public class LsException extends RuntimeException {
}
