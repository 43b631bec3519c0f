// Stand-in for the cloud director API schema type IpAddressesType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class IpAddressesType {
   private List<String> ipAddress;
   public List<String> getIpAddress() { if (ipAddress == null) ipAddress = new ArrayList<>(); return ipAddress; }
}
