// Stand-in for the virtualization manager client library's vlsi.client.vc.CredentialsVcAuth.
package com.vmware.vlsi.client.vc;

public class CredentialsVcAuth {
}
