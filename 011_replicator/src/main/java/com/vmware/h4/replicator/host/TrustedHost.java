package com.vmware.h4.replicator.host;

import java.util.Arrays;

/**
 * A host trusted for NFC, as kept in {@link TrustedHostsRepo}: the API's vc id and host id, plus
 * the host's certificate thumbprint and the addresses registered in HBR. Copies are made through the
 * with* methods.
 */
public class TrustedHost extends com.vmware.h4.replicator.api.model.TrustedHost {
   public final String id;
   public final String thumbprint;
   public final String[] addresses;

   public TrustedHost(String id, String vcId, String thumbprint, String[] addresses) {
      super(vcId, id);
      this.id = id;
      this.thumbprint = thumbprint;
      this.addresses = addresses;
   }

   public TrustedHost withAddresses(String[] addresses) {
      return new TrustedHost(id, vcId, thumbprint, addresses);
   }

   public TrustedHost withThumbprint(String thumbprint) {
      return new TrustedHost(id, vcId, thumbprint, addresses);
   }

   @Override
   public String toString() {
      return "TrustedHost{" +
            "id='" + id + '\'' +
            ", vcId='" + vcId + '\'' +
            ", thumbprint='" + thumbprint + '\'' +
            ", addresses=" + Arrays.toString(addresses) +
            '}';
   }
}
