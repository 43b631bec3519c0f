// Stand-in for the virtualization manager client library's vlsi.client.sso.explorer.VcRegistration.
package com.vmware.vlsi.client.sso.explorer;

public class VcRegistration {
}
