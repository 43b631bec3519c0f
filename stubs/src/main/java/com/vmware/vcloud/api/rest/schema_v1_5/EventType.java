// Stand-in for the cloud director API schema type EventType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class EventType {
   private EventPropertiesType eventProperties;
   private String serviceNamespace;
   private Boolean success;
   private String type;
   private String typeFull;
   private ReferenceType user;
   public EventPropertiesType getEventProperties() { return eventProperties; }
   public void setEventProperties(EventPropertiesType v) { this.eventProperties = v; }
   public String getServiceNamespace() { return serviceNamespace; }
   public void setServiceNamespace(String v) { this.serviceNamespace = v; }
   public Boolean isSuccess() { return success; }
   public void setSuccess(Boolean v) { this.success = v; }
   public String getType() { return type; }
   public void setType(String v) { this.type = v; }
   public String getTypeFull() { return typeFull; }
   public void setTypeFull(String v) { this.typeFull = v; }
   public ReferenceType getUser() { return user; }
   public void setUser(ReferenceType v) { this.user = v; }
}
