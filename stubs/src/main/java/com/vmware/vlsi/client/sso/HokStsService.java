// Stand-in for the virtualization manager client library's vlsi.client.sso.HokStsService.
package com.vmware.vlsi.client.sso;

public class HokStsService {
}
