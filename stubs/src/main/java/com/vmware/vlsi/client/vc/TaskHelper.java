// Stand-in for the virtualization manager client library's vlsi.client.vc.TaskHelper.
package com.vmware.vlsi.client.vc;

public class TaskHelper {
}
