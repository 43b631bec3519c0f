// Stand-in for the cloud director API schema type NatServiceType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class NatServiceType extends NetworkServiceType {
   private String externalIp;
   private List<NatRuleType> natRule;
   private String natType;
   private String policy;
   public String getExternalIp() { return externalIp; }
   public void setExternalIp(String v) { this.externalIp = v; }
   public List<NatRuleType> getNatRule() { if (natRule == null) natRule = new ArrayList<>(); return natRule; }
   public String getNatType() { return natType; }
   public void setNatType(String v) { this.natType = v; }
   public String getPolicy() { return policy; }
   public void setPolicy(String v) { this.policy = v; }
}
