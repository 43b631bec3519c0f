// Stand-in for the virtualization manager client library's vlsi.client.SsoInfo.
package com.vmware.vlsi.client;

public class SsoInfo {
}
