// Stand-in for the cloud director API schema type VdcStorageProfilesType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class VdcStorageProfilesType {
   private List<ReferenceType> vdcStorageProfile;
   public List<ReferenceType> getVdcStorageProfile() { if (vdcStorageProfile == null) vdcStorageProfile = new ArrayList<>(); return vdcStorageProfile; }
}
