// Stand-in for the virtualization manager client library's vlsi.client.sso.LookupSvcConnection.
package com.vmware.vlsi.client.sso;

public class LookupSvcConnection {
}
