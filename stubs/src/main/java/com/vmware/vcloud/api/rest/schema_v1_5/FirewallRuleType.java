// Stand-in for the cloud director API schema type FirewallRuleType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class FirewallRuleType {
   private String description;
   private String destinationIp;
   private String destinationPortRange;
   private VmSelectionType destinationVm;
   private String direction;
   private String icmpSubType;
   private String id;
   private String policy;
   private Integer port;
   private FirewallRuleProtocols protocols;
   private String sourceIp;
   private Integer sourcePort;
   private String sourcePortRange;
   private VmSelectionType sourceVm;
   private Boolean enableLogging;
   private Boolean isEnabled;
   private Boolean matchOnTranslate;
   public String getDescription() { return description; }
   public void setDescription(String v) { this.description = v; }
   public String getDestinationIp() { return destinationIp; }
   public void setDestinationIp(String v) { this.destinationIp = v; }
   public String getDestinationPortRange() { return destinationPortRange; }
   public void setDestinationPortRange(String v) { this.destinationPortRange = v; }
   public VmSelectionType getDestinationVm() { return destinationVm; }
   public void setDestinationVm(VmSelectionType v) { this.destinationVm = v; }
   public String getDirection() { return direction; }
   public void setDirection(String v) { this.direction = v; }
   public String getIcmpSubType() { return icmpSubType; }
   public void setIcmpSubType(String v) { this.icmpSubType = v; }
   public String getId() { return id; }
   public void setId(String v) { this.id = v; }
   public String getPolicy() { return policy; }
   public void setPolicy(String v) { this.policy = v; }
   public Integer getPort() { return port; }
   public void setPort(Integer v) { this.port = v; }
   public FirewallRuleProtocols getProtocols() { return protocols; }
   public void setProtocols(FirewallRuleProtocols v) { this.protocols = v; }
   public String getSourceIp() { return sourceIp; }
   public void setSourceIp(String v) { this.sourceIp = v; }
   public Integer getSourcePort() { return sourcePort; }
   public void setSourcePort(Integer v) { this.sourcePort = v; }
   public String getSourcePortRange() { return sourcePortRange; }
   public void setSourcePortRange(String v) { this.sourcePortRange = v; }
   public VmSelectionType getSourceVm() { return sourceVm; }
   public void setSourceVm(VmSelectionType v) { this.sourceVm = v; }
   public Boolean isEnableLogging() { return enableLogging; }
   public void setEnableLogging(Boolean v) { this.enableLogging = v; }
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
   public Boolean isMatchOnTranslate() { return matchOnTranslate; }
   public void setMatchOnTranslate(Boolean v) { this.matchOnTranslate = v; }
}
