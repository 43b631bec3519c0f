// Stand-in for the cloud director API schema type NatRuleType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class NatRuleType {
   private String description;
   private GatewayNatRuleType gatewayNatRule;
   private Integer id;
   private NatOneToOneBasicRuleType oneToOneBasicRule;
   private NatOneToOneVmRuleType oneToOneVmRule;
   private NatPortForwardingRuleType portForwardingRule;
   private String ruleType;
   private NatVmRuleType vmRule;
   private Boolean isEnabled;
   public String getDescription() { return description; }
   public void setDescription(String v) { this.description = v; }
   public GatewayNatRuleType getGatewayNatRule() { return gatewayNatRule; }
   public void setGatewayNatRule(GatewayNatRuleType v) { this.gatewayNatRule = v; }
   public Integer getId() { return id; }
   public void setId(Integer v) { this.id = v; }
   public NatOneToOneBasicRuleType getOneToOneBasicRule() { return oneToOneBasicRule; }
   public void setOneToOneBasicRule(NatOneToOneBasicRuleType v) { this.oneToOneBasicRule = v; }
   public NatOneToOneVmRuleType getOneToOneVmRule() { return oneToOneVmRule; }
   public void setOneToOneVmRule(NatOneToOneVmRuleType v) { this.oneToOneVmRule = v; }
   public NatPortForwardingRuleType getPortForwardingRule() { return portForwardingRule; }
   public void setPortForwardingRule(NatPortForwardingRuleType v) { this.portForwardingRule = v; }
   public String getRuleType() { return ruleType; }
   public void setRuleType(String v) { this.ruleType = v; }
   public NatVmRuleType getVmRule() { return vmRule; }
   public void setVmRule(NatVmRuleType v) { this.vmRule = v; }
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
}
