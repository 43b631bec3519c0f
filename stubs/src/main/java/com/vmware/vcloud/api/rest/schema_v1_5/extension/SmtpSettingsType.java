// Stand-in for the cloud director API schema type SmtpSettingsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class SmtpSettingsType {
   private com.vmware.vcloud.api.rest.schema_v1_5.SmtpSecureModeType smtpSecureMode;
   private String smtpServerName;
   private Integer smtpServerPort;
   private String sslTrustStore;
   private String userName;
   private Boolean useAuthentication;
   public com.vmware.vcloud.api.rest.schema_v1_5.SmtpSecureModeType getSmtpSecureMode() { return smtpSecureMode; }
   public void setSmtpSecureMode(com.vmware.vcloud.api.rest.schema_v1_5.SmtpSecureModeType v) { this.smtpSecureMode = v; }
   public String getSmtpServerName() { return smtpServerName; }
   public void setSmtpServerName(String v) { this.smtpServerName = v; }
   public Integer getSmtpServerPort() { return smtpServerPort; }
   public void setSmtpServerPort(Integer v) { this.smtpServerPort = v; }
   public String getSslTrustStore() { return sslTrustStore; }
   public void setSslTrustStore(String v) { this.sslTrustStore = v; }
   public String getUserName() { return userName; }
   public void setUserName(String v) { this.userName = v; }
   public Boolean isUseAuthentication() { return useAuthentication; }
   public void setUseAuthentication(Boolean v) { this.useAuthentication = v; }
}
