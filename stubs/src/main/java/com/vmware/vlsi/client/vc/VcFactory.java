// Stand-in for the virtualization manager client library's vlsi.client.vc.VcFactory.
package com.vmware.vlsi.client.vc;

public class VcFactory {
}
