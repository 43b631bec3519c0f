// Stand-in for the cloud director API schema type EmailSettingsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class EmailSettingsType {
   private String alertEmailTo;
   private String emailSubjectPrefix;
   private String senderEmailAddress;
   private SmtpSettingsType smtpSettings;
   private Boolean alertEmailToAllAdmins;
   public String getAlertEmailTo() { return alertEmailTo; }
   public void setAlertEmailTo(String v) { this.alertEmailTo = v; }
   public String getEmailSubjectPrefix() { return emailSubjectPrefix; }
   public void setEmailSubjectPrefix(String v) { this.emailSubjectPrefix = v; }
   public String getSenderEmailAddress() { return senderEmailAddress; }
   public void setSenderEmailAddress(String v) { this.senderEmailAddress = v; }
   public SmtpSettingsType getSmtpSettings() { return smtpSettings; }
   public void setSmtpSettings(SmtpSettingsType v) { this.smtpSettings = v; }
   public Boolean isAlertEmailToAllAdmins() { return alertEmailToAllAdmins; }
   public void setAlertEmailToAllAdmins(Boolean v) { this.alertEmailToAllAdmins = v; }
}
