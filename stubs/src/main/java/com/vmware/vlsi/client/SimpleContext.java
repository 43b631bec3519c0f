// Stand-in for the virtualization manager client library's vlsi.client.SimpleContext.
package com.vmware.vlsi.client;

public class SimpleContext {
}
