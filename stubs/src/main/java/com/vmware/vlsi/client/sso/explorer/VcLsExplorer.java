// Stand-in for the virtualization manager client library's vlsi.client.sso.explorer.VcLsExplorer.
package com.vmware.vlsi.client.sso.explorer;

public class VcLsExplorer {
}
