// Stand-in for the virtualization manager client library's vlsi.client.VlsiFactory.
package com.vmware.vlsi.client;

public class VlsiFactory {
}
