// Stand-in for the virtualization manager client library's vlsi.client.vc.SsoVcAuth.
package com.vmware.vlsi.client.vc;

public class SsoVcAuth {
}
