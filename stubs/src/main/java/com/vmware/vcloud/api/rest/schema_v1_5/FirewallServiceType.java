// Stand-in for the cloud director API schema type FirewallServiceType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class FirewallServiceType extends NetworkServiceType {
   private String defaultAction;
   private List<FirewallRuleType> firewallRule;
   private Boolean logDefaultAction;
   public String getDefaultAction() { return defaultAction; }
   public void setDefaultAction(String v) { this.defaultAction = v; }
   public List<FirewallRuleType> getFirewallRule() { if (firewallRule == null) firewallRule = new ArrayList<>(); return firewallRule; }
   public Boolean isLogDefaultAction() { return logDefaultAction; }
   public void setLogDefaultAction(Boolean v) { this.logDefaultAction = v; }
}
