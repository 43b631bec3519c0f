// Stand-in for the virtualization manager client library's check against one expected SHA certificate thumbprint.
package com.vmware.vlsi.client.http;

public class ShaThumbprintVerifier extends SingleThumbprintVerifier {
   public ShaThumbprintVerifier(String expected, Object hashUtil) {
      super(expected);
   }
}
