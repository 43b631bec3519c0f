// Stand-in for the cloud director API schema type NetworkConnectionSectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import java.util.ArrayList;
import java.util.List;

public class NetworkConnectionSectionType extends SectionType {
   private List<NetworkConnectionType> networkConnection;
   private Integer primaryNetworkConnectionIndex;
   public List<NetworkConnectionType> getNetworkConnection() { if (networkConnection == null) networkConnection = new ArrayList<>(); return networkConnection; }
   public Integer getPrimaryNetworkConnectionIndex() { return primaryNetworkConnectionIndex; }
   public void setPrimaryNetworkConnectionIndex(Integer v) { this.primaryNetworkConnectionIndex = v; }
}
