// Stand-in for the virtualization manager client library's vlsi.client.sso.ServiceEndpoint.
package com.vmware.vlsi.client.sso;

public class ServiceEndpoint {
}
