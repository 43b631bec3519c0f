// Stand-in for the virtualization manager client library's vlsi.client.pbm.PbmConnection.
package com.vmware.vlsi.client.pbm;

public class PbmConnection {
}
