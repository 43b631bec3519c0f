// Stand-in for the virtualization manager client library's vlsi.client.sso.SsoException.
package com.vmware.vlsi.client.sso;

public class SsoException extends RuntimeException {
}
