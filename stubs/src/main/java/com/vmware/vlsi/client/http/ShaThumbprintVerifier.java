// Stand-in for the virtualization manager client library's vlsi.client.http.ShaThumbprintVerifier.
package com.vmware.vlsi.client.http;

public class ShaThumbprintVerifier {
}
