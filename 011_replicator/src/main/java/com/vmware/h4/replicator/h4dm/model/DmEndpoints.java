/*
 * Immutable holder for a private address and port and a public address and port. It does not
 * override equals or hashCode, so two instances are equal only when they are the same object.
 */
package com.vmware.h4.replicator.h4dm.model;

@SuppressWarnings("EqualsAndHashcode")
public class DmEndpoints {
   public final String address;
   /**
    * The ports are boxed Integers and may be null; toString then prints null for them.
    */
   public final Integer port;
   public final String publicAddress;
   public final Integer publicPort;

   public DmEndpoints(String address, Integer port, String publicAddress, Integer publicPort) {
      this.address = address;
      this.port = port;
      this.publicAddress = publicAddress;
      this.publicPort = publicPort;
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder("DmEndpoints{");
      sb.append("address='").append(address).append('\'');
      sb.append(", port=").append(port);
      sb.append(", publicAddress='").append(publicAddress).append('\'');
      sb.append(", publicPort=").append(publicPort);
      sb.append('}');
      return sb.toString();
   }
}
