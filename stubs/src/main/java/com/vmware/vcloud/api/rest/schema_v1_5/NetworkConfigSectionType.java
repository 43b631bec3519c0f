// Stand-in for the cloud director API schema type NetworkConfigSectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import java.util.ArrayList;
import java.util.List;

public class NetworkConfigSectionType extends SectionType {
   private List<VAppNetworkConfigurationType> networkConfig;
   public List<VAppNetworkConfigurationType> getNetworkConfig() { if (networkConfig == null) networkConfig = new ArrayList<>(); return networkConfig; }
}
