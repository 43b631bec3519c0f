// Stand-in for the cloud director API schema enum VirtualCpuTypeType: the virtual CPU kinds by their wire value.
package com.vmware.vcloud.api.rest.schema_v1_5;

public enum VirtualCpuTypeType {
   VM_32("VM32"), VM_64("VM64");

   private final String value;

   VirtualCpuTypeType(String value) {
      this.value = value;
   }

   public String value() {
      return value;
   }

   public static VirtualCpuTypeType fromValue(String v) {
      for (VirtualCpuTypeType t : values()) {
         if (t.value.equals(v)) {
            return t;
         }
      }
      throw new IllegalArgumentException(v);
   }
}
