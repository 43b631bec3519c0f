// Stand-in for the cloud director API schema type StartupSectionItem: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.ovf;

public class StartupSectionItem {
   private String id;
   private Integer order;
   private String startAction;
   private Integer startDelay;
   private String stopAction;
   private Integer stopDelay;
   public String getId() { return id; }
   public void setId(String v) { this.id = v; }
   public Integer getOrder() { return order; }
   public void setOrder(Integer v) { this.order = v; }
   public String getStartAction() { return startAction; }
   public void setStartAction(String v) { this.startAction = v; }
   public Integer getStartDelay() { return startDelay; }
   public void setStartDelay(Integer v) { this.startDelay = v; }
   public String getStopAction() { return stopAction; }
   public void setStopAction(String v) { this.stopAction = v; }
   public Integer getStopDelay() { return stopDelay; }
   public void setStopDelay(Integer v) { this.stopDelay = v; }
}
