// Stand-in for the virtualization manager client library's vlsi.client.vc.VcConnection.
package com.vmware.vlsi.client.vc;

public class VcConnection {
}
