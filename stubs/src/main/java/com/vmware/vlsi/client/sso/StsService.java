// Stand-in for the virtualization manager client library's vlsi.client.sso.StsService.
package com.vmware.vlsi.client.sso;

public class StsService {
}
