// Stand-in for the cloud director API schema type CimUnsignedLong: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.ovf;

public class CimUnsignedLong {
   private java.math.BigInteger value;
   public java.math.BigInteger getValue() { return value; }
   public void setValue(java.math.BigInteger v) { this.value = v; }
}
