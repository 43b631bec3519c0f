// Stand-in for the virtualization manager client library's vlsi.client.VlsiConnection.
package com.vmware.vlsi.client;

public class VlsiConnection {
}
