// Stand-in for the cloud director API schema type OrgEmailSettingsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class OrgEmailSettingsType {
   private List<String> alertEmailTo;
   private String defaultSubjectPrefix;
   private String fromEmailAddress;
   private SmtpServerSettingsType smtpServerSettings;
   private Boolean isAlertEmailToAllAdmins;
   private Boolean isDefaultOrgEmail;
   private Boolean isDefaultSmtpServer;
   public List<String> getAlertEmailTo() { if (alertEmailTo == null) alertEmailTo = new ArrayList<>(); return alertEmailTo; }
   public String getDefaultSubjectPrefix() { return defaultSubjectPrefix; }
   public void setDefaultSubjectPrefix(String v) { this.defaultSubjectPrefix = v; }
   public String getFromEmailAddress() { return fromEmailAddress; }
   public void setFromEmailAddress(String v) { this.fromEmailAddress = v; }
   public SmtpServerSettingsType getSmtpServerSettings() { return smtpServerSettings; }
   public void setSmtpServerSettings(SmtpServerSettingsType v) { this.smtpServerSettings = v; }
   public Boolean isIsAlertEmailToAllAdmins() { return isAlertEmailToAllAdmins; }
   public void setIsAlertEmailToAllAdmins(Boolean v) { this.isAlertEmailToAllAdmins = v; }
   public Boolean isIsDefaultOrgEmail() { return isDefaultOrgEmail; }
   public void setIsDefaultOrgEmail(Boolean v) { this.isDefaultOrgEmail = v; }
   public Boolean isIsDefaultSmtpServer() { return isDefaultSmtpServer; }
   public void setIsDefaultSmtpServer(Boolean v) { this.isDefaultSmtpServer = v; }
}
