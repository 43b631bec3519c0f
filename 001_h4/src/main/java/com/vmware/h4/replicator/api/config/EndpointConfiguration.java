/*
 * Holds the network endpoints of a replicator as an immutable value read from JSON: four mgmt
 * values passed up to the superclass, plus nfc, lwd and h4dm addresses and ports kept here.
 * Jackson builds it through the annotated constructor. Changes are made by the with-methods, each
 * of which rebuilds a whole new object through that same constructor. Because every with-method
 * repeats the full 13-argument list, adding or reordering a field means editing the constructor
 * and every with-method together.
 */
package com.vmware.h4.replicator.api.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.api.config.MgmtEndpointConfiguration;

public class EndpointConfiguration extends MgmtEndpointConfiguration {
   public final String nfcAddress;
   public final String lwdAddress;
   public final Integer lwdPort;
   public final String lwdPublicAddress;
   public final Integer lwdPublicPort;
   @Since("4.2")
   public final String h4dmAddress;
   @Since("4.2")
   public final Integer h4dmPort;
   @Since("4.2")
   public final String h4dmPublicAddress;
   @Since("4.2")
   public final Integer h4dmPublicPort;

   /**
    * Jackson builds instances through this constructor, matching each JSON key to the parameter of
    * the same name. By default an absent key yields null, so any field, including the ports as
    * boxed Integers, may be null. Nothing here checks presence or port ranges.
    */
   @JsonCreator
   public EndpointConfiguration(@JsonProperty("mgmtAddress") String mgmtAddress,
                                @JsonProperty("mgmtPort") Integer mgmtPort,
                                @JsonProperty("mgmtPublicAddress") String mgmtPublicAddress,
                                @JsonProperty("mgmtPublicPort") Integer mgmtPublicPort,
                                @JsonProperty("nfcAddress") String nfcAddress,
                                @JsonProperty("lwdAddress") String lwdAddress,
                                @JsonProperty("lwdPort") Integer lwdPort,
                                @JsonProperty("lwdPublicAddress") String lwdPublicAddress,
                                @JsonProperty("lwdPublicPort") Integer lwdPublicPort,
                                @JsonProperty("h4dmAddress") String h4dmAddress,
                                @JsonProperty("h4dmPort") Integer h4dmPort,
                                @JsonProperty("h4dmPublicAddress") String h4dmPublicAddress,
                                @JsonProperty("h4dmPublicPort") Integer h4dmPublicPort) {
      // The four mgmt values go to the superclass, which exposes the mgmtAddress, mgmtPort,
      // mgmtPublicAddress and mgmtPublicPort fields that the with-methods below read back.
      super(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort);
      // The remaining nine values are stored as given, with no defaults or copying.
      this.nfcAddress = nfcAddress;
      this.lwdAddress = lwdAddress;
      this.lwdPort = lwdPort;
      this.lwdPublicAddress = lwdPublicAddress;
      this.lwdPublicPort = lwdPublicPort;
      this.h4dmAddress = h4dmAddress;
      this.h4dmPort = h4dmPort;
      this.h4dmPublicAddress = h4dmPublicAddress;
      this.h4dmPublicPort = h4dmPublicPort;
   }

   /**
    * Each with-method returns a fresh instance with one field replaced and the other twelve taken
    * from this object, which stays unchanged, so callers must use the returned value. The
    * arguments are positional and neighbours often share a type (lwdPort and lwdPublicPort are
    * both Integer), so a swapped pair still compiles but silently moves a value into the wrong
    * field.
    */
   @Override
   public EndpointConfiguration withMgmtAddress(String address) {
      return new EndpointConfiguration(
            address,
            this.mgmtPort,
            this.mgmtPublicAddress,
            this.mgmtPublicPort,
            this.nfcAddress,
            this.lwdAddress,
            this.lwdPort,
            this.lwdPublicAddress,
            this.lwdPublicPort,
            this.h4dmAddress,
            this.h4dmPort,
            this.h4dmPublicAddress,
            this.h4dmPublicPort);
   }

   /**
    * Overriding the superclass method keeps the result typed as this class and carries the nfc,
    * lwd and h4dm fields along instead of dropping them.
    */
   @Override
   public EndpointConfiguration withMgmtPort(Integer port) {
      return new EndpointConfiguration(
            this.mgmtAddress,
            port,
            this.mgmtPublicAddress,
            this.mgmtPublicPort,
            this.nfcAddress,
            this.lwdAddress,
            this.lwdPort,
            this.lwdPublicAddress,
            this.lwdPublicPort,
            this.h4dmAddress,
            this.h4dmPort,
            this.h4dmPublicAddress,
            this.h4dmPublicPort);
   }

   /**
    * Despite the general name, this replaces only mgmtPublicAddress, the third argument; the lwd
    * and h4dm public addresses have their own withPublic methods.
    */
   @Override
   public EndpointConfiguration withPublicAddress(String address) {
      return new EndpointConfiguration(
            this.mgmtAddress,
            this.mgmtPort,
            address,
            this.mgmtPublicPort,
            this.nfcAddress,
            this.lwdAddress,
            this.lwdPort,
            this.lwdPublicAddress,
            this.lwdPublicPort,
            this.h4dmAddress,
            this.h4dmPort,
            this.h4dmPublicAddress,
            this.h4dmPublicPort);
   }

   /**
    * Replaces mgmtPublicPort, the fourth argument. For example, on an object with mgmtPublicPort
    * 443 and lwdPublicPort 8043, withPublicPort(9443) gives a copy holding 9443 and 8043.
    */
   @Override
   public EndpointConfiguration withPublicPort(Integer port) {
      return new EndpointConfiguration(
            this.mgmtAddress,
            this.mgmtPort,
            this.mgmtPublicAddress,
            port,
            this.nfcAddress,
            this.lwdAddress,
            this.lwdPort,
            this.lwdPublicAddress,
            this.lwdPublicPort,
            this.h4dmAddress,
            this.h4dmPort,
            this.h4dmPublicAddress,
            this.h4dmPublicPort);
   }

   /**
    * Sets nfcAddress, the fifth argument; nfc has an address but no port field.
    */
   public EndpointConfiguration withNfcAddress(String address) {
      return new EndpointConfiguration(
            this.mgmtAddress,
            this.mgmtPort,
            this.mgmtPublicAddress,
            this.mgmtPublicPort,
            address,
            this.lwdAddress,
            this.lwdPort,
            this.lwdPublicAddress,
            this.lwdPublicPort,
            this.h4dmAddress,
            this.h4dmPort,
            this.h4dmPublicAddress,
            this.h4dmPublicPort);
   }

   /**
    * Replaces lwdAddress (sixth argument) and leaves lwdPublicAddress as it was.
    */
   public EndpointConfiguration withLwdAddress(String address) {
      return new EndpointConfiguration(
            this.mgmtAddress,
            this.mgmtPort,
            this.mgmtPublicAddress,
            this.mgmtPublicPort,
            this.nfcAddress,
            address,
            this.lwdPort,
            this.lwdPublicAddress,
            this.lwdPublicPort,
            this.h4dmAddress,
            this.h4dmPort,
            this.h4dmPublicAddress,
            this.h4dmPublicPort);
   }

   public EndpointConfiguration withLwdPort(Integer port) {
      return new EndpointConfiguration(
            this.mgmtAddress,
            this.mgmtPort,
            this.mgmtPublicAddress,
            this.mgmtPublicPort,
            this.nfcAddress,
            this.lwdAddress,
            port,
            this.lwdPublicAddress,
            this.lwdPublicPort,
            this.h4dmAddress,
            this.h4dmPort,
            this.h4dmPublicAddress,
            this.h4dmPublicPort);
   }

   /**
    * The method name puts "Public" first, but the field written is lwdPublicAddress, the eighth
    * argument; lwdAddress is kept.
    */
   public EndpointConfiguration withPublicLwdAddress(String address) {
      return new EndpointConfiguration(
            this.mgmtAddress,
            this.mgmtPort,
            this.mgmtPublicAddress,
            this.mgmtPublicPort,
            this.nfcAddress,
            this.lwdAddress,
            this.lwdPort,
            address,
            this.lwdPublicPort,
            this.h4dmAddress,
            this.h4dmPort,
            this.h4dmPublicAddress,
            this.h4dmPublicPort);
   }

   /**
    * Writes lwdPublicPort, the ninth argument, and leaves lwdPort unchanged.
    */
   public EndpointConfiguration withPublicLwdPort(Integer port) {
      return new EndpointConfiguration(
            this.mgmtAddress,
            this.mgmtPort,
            this.mgmtPublicAddress,
            this.mgmtPublicPort,
            this.nfcAddress,
            this.lwdAddress,
            this.lwdPort,
            this.lwdPublicAddress,
            port,
            this.h4dmAddress,
            this.h4dmPort,
            this.h4dmPublicAddress,
            this.h4dmPublicPort);
   }

   /**
    * The h4dm methods mirror the lwd ones, using positions ten through thirteen.
    */
   public EndpointConfiguration withH4dmAddress(String address) {
      return new EndpointConfiguration(
            this.mgmtAddress,
            this.mgmtPort,
            this.mgmtPublicAddress,
            this.mgmtPublicPort,
            this.nfcAddress,
            this.lwdAddress,
            this.lwdPort,
            this.lwdPublicAddress,
            this.lwdPublicPort,
            address,
            this.h4dmPort,
            this.h4dmPublicAddress,
            this.h4dmPublicPort);
   }

   public EndpointConfiguration withH4dmPort(Integer port) {
      return new EndpointConfiguration(
            this.mgmtAddress,
            this.mgmtPort,
            this.mgmtPublicAddress,
            this.mgmtPublicPort,
            this.nfcAddress,
            this.lwdAddress,
            this.lwdPort,
            this.lwdPublicAddress,
            this.lwdPublicPort,
            this.h4dmAddress,
            port,
            this.h4dmPublicAddress,
            this.h4dmPublicPort);
   }

   /**
    * Writes h4dmPublicAddress, the twelfth argument.
    */
   public EndpointConfiguration withPublicH4dmAddress(String address) {
      return new EndpointConfiguration(
            this.mgmtAddress,
            this.mgmtPort,
            this.mgmtPublicAddress,
            this.mgmtPublicPort,
            this.nfcAddress,
            this.lwdAddress,
            this.lwdPort,
            this.lwdPublicAddress,
            this.lwdPublicPort,
            this.h4dmAddress,
            this.h4dmPort,
            address,
            this.h4dmPublicPort);
   }

   /**
    * Writes h4dmPublicPort, the last argument.
    */
   public EndpointConfiguration withPublicH4dmPort(Integer port) {
      return new EndpointConfiguration(
            this.mgmtAddress,
            this.mgmtPort,
            this.mgmtPublicAddress,
            this.mgmtPublicPort,
            this.nfcAddress,
            this.lwdAddress,
            this.lwdPort,
            this.lwdPublicAddress,
            this.lwdPublicPort,
            this.h4dmAddress,
            this.h4dmPort,
            this.h4dmPublicAddress,
            port);
   }
}
