/*
 * Immutable address and port pair. withAddress and withPort each return a new instance with one
 * part changed, and toString shows both. The port is a boxed Integer, so it may be null.
 */
package com.vmware.h4.common.model;

public class Endpoint {
   public final String address;
   public final Integer port;

   public Endpoint(String address, Integer port) {
      this.address = address;
      this.port = port;
   }

   public Endpoint withAddress(String newAddress) {
      return new Endpoint(newAddress, port);
   }

   public Endpoint withPort(Integer newPort) {
      return new Endpoint(address, newPort);
   }

   @Override
   public String toString() {
      return "Endpoint{" +
            "address='" + address + '\'' +
            ", port=" + port +
            '}';
   }
}
