/*
 * Adapter type enum whose JSON factory maps text to a constant, ignoring case.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

public enum NicType {

   E1000,
   E1000E,
   VLANCE,
   SRIOVETHERNETCARD,
   VMXNET,
   VMXNET2,
   VMXNET3,
   VMXNET3_VRDMA,
   UNKNOWN;

   @JsonCreator
   public static NicType fromValue(String value) {
      // Null or blank text yields null. Any text that matches no constant, for example "vmxnet4",
      // yields UNKNOWN instead of failing.
      if (value != null && !value.isBlank()) {
         return Arrays.stream(values()).filter(nicType -> nicType.name().equalsIgnoreCase(value)).findFirst().orElse(
               UNKNOWN);
      }
      return null;
   }
}
