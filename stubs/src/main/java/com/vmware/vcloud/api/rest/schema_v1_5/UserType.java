// Stand-in for the cloud director API schema type UserType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class UserType extends EntityType {
   private String emailAddress;
   private String fullName;
   private Boolean isEnabled;
   public String getEmailAddress() { return emailAddress; }
   public void setEmailAddress(String v) { this.emailAddress = v; }
   public String getFullName() { return fullName; }
   public void setFullName(String v) { this.fullName = v; }
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
}
