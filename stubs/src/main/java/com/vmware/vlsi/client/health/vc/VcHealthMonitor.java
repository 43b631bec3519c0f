// Stand-in for the virtualization manager client library's vlsi.client.health.vc.VcHealthMonitor.
package com.vmware.vlsi.client.health.vc;

public class VcHealthMonitor {
}
