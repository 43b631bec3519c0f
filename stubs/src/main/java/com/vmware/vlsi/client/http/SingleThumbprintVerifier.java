// Stand-in for the virtualization manager client library's vlsi.client.http.SingleThumbprintVerifier.
package com.vmware.vlsi.client.http;

public class SingleThumbprintVerifier {
}
