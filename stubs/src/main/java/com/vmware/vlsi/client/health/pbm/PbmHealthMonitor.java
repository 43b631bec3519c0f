// Stand-in for the virtualization manager client library's vlsi.client.health.pbm.PbmHealthMonitor.
package com.vmware.vlsi.client.health.pbm;

public class PbmHealthMonitor {
}
