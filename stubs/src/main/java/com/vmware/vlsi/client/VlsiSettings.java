// Stand-in for the virtualization manager client library's vlsi.client.VlsiSettings.
package com.vmware.vlsi.client;

public class VlsiSettings {
}
