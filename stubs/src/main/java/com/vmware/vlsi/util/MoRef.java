// Stand-in for the virtualization manager client library's vlsi.util.MoRef.
package com.vmware.vlsi.util;

public class MoRef {
}
