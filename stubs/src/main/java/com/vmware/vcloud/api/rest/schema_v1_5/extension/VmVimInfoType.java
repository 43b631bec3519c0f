// Stand-in for the cloud director API schema type VmVimInfoType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class VmVimInfoType {
   private VimObjectRefType datastoreVimObjectRef;
   private VimObjectRefType vmVimObjectRef;
   public VimObjectRefType getDatastoreVimObjectRef() { return datastoreVimObjectRef; }
   public void setDatastoreVimObjectRef(VimObjectRefType v) { this.datastoreVimObjectRef = v; }
   public VimObjectRefType getVmVimObjectRef() { return vmVimObjectRef; }
   public void setVmVimObjectRef(VimObjectRefType v) { this.vmVimObjectRef = v; }
}
