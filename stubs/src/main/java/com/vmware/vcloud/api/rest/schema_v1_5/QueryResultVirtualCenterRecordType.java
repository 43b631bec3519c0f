// Stand-in for the cloud director API schema type QueryResultVirtualCenterRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

/**
 * Each getter returns what its setter stored, or null if nothing was set. Unlike the
 * schema-generated class, no JAXB annotations bind these fields to XML attributes.
 */
public class QueryResultVirtualCenterRecordType extends QueryResultRecordType {
   private String uuid;
   private String url;
   private String status;
   private Long poweredOnVmCount;
   private Long totalVmCount;
   private Boolean isEnabled;
   private Boolean isSupported;
   private String vcVersion;
   private String vsmIP;
   public String getUuid() { return uuid; }
   public void setUuid(String v) { this.uuid = v; }
   public String getUrl() { return url; }
   public void setUrl(String v) { this.url = v; }
   public String getStatus() { return status; }
   public void setStatus(String v) { this.status = v; }
   public Long getPoweredOnVmCount() { return poweredOnVmCount; }
   public void setPoweredOnVmCount(Long v) { this.poweredOnVmCount = v; }
   public Long getTotalVmCount() { return totalVmCount; }
   public void setTotalVmCount(Long v) { this.totalVmCount = v; }
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
   public Boolean isIsSupported() { return isSupported; }
   public void setIsSupported(Boolean v) { this.isSupported = v; }
   public String getVcVersion() { return vcVersion; }
   public void setVcVersion(String v) { this.vcVersion = v; }
   public String getVsmIP() { return vsmIP; }
   public void setVsmIP(String v) { this.vsmIP = v; }
}
