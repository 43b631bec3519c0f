// Stand-in for the virtualization manager client library's vlsi.client.pbm.PbmFactory.
package com.vmware.vlsi.client.pbm;

public class PbmFactory {
}
