// Stand-in for the virtualization manager client library's vlsi.client.Authenticator.
package com.vmware.vlsi.client;

public class Authenticator {
}
