// Stand-in for the cloud director API schema type VMWStorageProfilesType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

import java.util.ArrayList;
import java.util.List;

public class VMWStorageProfilesType {
   private List<VMWStorageProfileType> vMWStorageProfile;
   public List<VMWStorageProfileType> getVMWStorageProfile() { if (vMWStorageProfile == null) vMWStorageProfile = new ArrayList<>(); return vMWStorageProfile; }
}
