// Stand-in for the virtualization manager client library's vlsi.client.pbm.VcSessionAuth.
package com.vmware.vlsi.client.pbm;

public class VcSessionAuth {
}
