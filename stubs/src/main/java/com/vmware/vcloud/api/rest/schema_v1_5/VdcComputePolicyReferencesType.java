// Stand-in for the cloud director API schema type VdcComputePolicyReferencesType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class VdcComputePolicyReferencesType {
   private List<ReferenceType> vdcComputePolicyReference;
   public List<ReferenceType> getVdcComputePolicyReference() { if (vdcComputePolicyReference == null) vdcComputePolicyReference = new ArrayList<>(); return vdcComputePolicyReference; }
}
