/*
 * Names each report kind and maps it to the lowercase identifier that reportType() returns, such
 * as "disk_usage".
 */
package com.vmware.h4.cloud.service.report;

public enum ReportType {

   USAGE("usage"),
   TRAFFIC("traffic"),
   DISK_USAGE("disk_usage"),
   RPO_COMPLIANCE("rpo_compliance"),
   ACTIVITY_SUMMARY("activity_summary");

   private String reportType;

   private ReportType(String reportType) {
      this.reportType = reportType;
   }

   public String reportType() {
      return reportType;
   }
}
