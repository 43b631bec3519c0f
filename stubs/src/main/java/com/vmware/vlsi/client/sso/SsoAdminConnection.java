// Stand-in for the virtualization manager client library's vlsi.client.sso.SsoAdminConnection.
package com.vmware.vlsi.client.sso;

public class SsoAdminConnection {
}
