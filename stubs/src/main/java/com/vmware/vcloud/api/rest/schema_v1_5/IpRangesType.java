// Stand-in for the cloud director API schema type IpRangesType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class IpRangesType {
   private List<IpRangeType> ipRange;
   public List<IpRangeType> getIpRange() { if (ipRange == null) ipRange = new ArrayList<>(); return ipRange; }
}
