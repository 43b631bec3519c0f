// Stand-in for the cloud director API schema type VdcReferencesType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class VdcReferencesType {
   private List<ReferenceType> vdcReference;
   public List<ReferenceType> getVdcReference() { if (vdcReference == null) vdcReference = new ArrayList<>(); return vdcReference; }
}
