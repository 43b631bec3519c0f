// Stand-in for the virtualization manager client library's vlsi.util.CertificateMatchVerifier.
package com.vmware.vlsi.util;

public class CertificateMatchVerifier {
}
