// Stand-in for the virtualization manager client library's vlsi.client.sso.LsGateway.
package com.vmware.vlsi.client.sso;

public class LsGateway {
}
