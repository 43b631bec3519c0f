// Stand-in for the virtualization manager client library's vlsi.client.sso.LookupSvcFactory.
package com.vmware.vlsi.client.sso;

public class LookupSvcFactory {
}
