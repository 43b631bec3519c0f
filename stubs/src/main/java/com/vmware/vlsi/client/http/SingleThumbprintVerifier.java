// Stand-in for the virtualization manager client library's check against one expected certificate thumbprint.
package com.vmware.vlsi.client.http;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vlsi.sim.Lookup;

public class SingleThumbprintVerifier implements ThumbprintVerifier {
   private final String expected;

   public SingleThumbprintVerifier(String expected) {
      this.expected = expected;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof SingleThumbprintVerifier && Lookup.normalize(expected).equals(Lookup.normalize(((SingleThumbprintVerifier) o).expected));
   }

   @Override
   public int hashCode() {
      return Lookup.normalize(expected).hashCode();
   }

   @Override
   public Result verify(String thumbprint) {
      return Lookup.normalize(expected).equals(Lookup.normalize(thumbprint)) ? Result.MATCH : Result.MISMATCH;
   }
}
