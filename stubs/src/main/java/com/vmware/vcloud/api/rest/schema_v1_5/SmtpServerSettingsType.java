// Stand-in for the cloud director API schema type SmtpServerSettingsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * Each getter returns exactly what its setter stored, or null if never set. Unlike the
 * schema-generated class, this one declares no JAXB annotations binding these fields to XML
 * elements.
 */
public class SmtpServerSettingsType {
   private String host;
   private String password;
   private Integer port;
   private SmtpSecureModeType smtpSecureMode;
   private String sslTrustStore;
   private String username;
   private Boolean isUseAuthentication;
   public String getHost() { return host; }
   public void setHost(String v) { this.host = v; }
   public String getPassword() { return password; }
   public void setPassword(String v) { this.password = v; }
   public Integer getPort() { return port; }
   public void setPort(Integer v) { this.port = v; }
   public SmtpSecureModeType getSmtpSecureMode() { return smtpSecureMode; }
   public void setSmtpSecureMode(SmtpSecureModeType v) { this.smtpSecureMode = v; }
   public String getSslTrustStore() { return sslTrustStore; }
   public void setSslTrustStore(String v) { this.sslTrustStore = v; }
   public String getUsername() { return username; }
   public void setUsername(String v) { this.username = v; }
   public Boolean isIsUseAuthentication() { return isUseAuthentication; }
   public void setIsUseAuthentication(Boolean v) { this.isUseAuthentication = v; }
}
