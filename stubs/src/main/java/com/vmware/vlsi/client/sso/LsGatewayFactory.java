// Stand-in for the virtualization manager client library's vlsi.client.sso.LsGatewayFactory.
package com.vmware.vlsi.client.sso;

public class LsGatewayFactory {
}
