/*
 * Renders one tab-separated line per replication for a usage report over a fixed start and end in
 * epoch milliseconds. A shared format string with one %s per column is filled from either a
 * deleted replication record or a live VmReplication. Subclasses reuse the single line from render
 * and the date and number helpers.
 */
package com.vmware.h4.cloud.service.report;

import com.vmware.h4.cloud.api.model.replication.vm.DeletedReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UsageReportGenerator {
   /**
    * The column order must match the argument order in both render methods. There are 29 columns,
    * and each render passes 29 arguments.
    */
   public static final String[] USAGE_COLUMNS = new String[] {
           "Replication ID", "Alive", "Owner", "Created At", "Deleted At", "vmId", "vmName",
           "sourceVimServerUuid", "vappReplicationId",
           "sourceSite", "sourceOrg", "sourceVdcId", "sourceVdcName",
           "vAppId", "vappName",
           "storageProfile", "vimServer", "vimServerUuid", "datastore",  "datastoreMoref",
           "destinationSite", "destinationOrg", "destinationVdcId", "destinationVdcName",
           "recoveryState", "isReversed", "isMigration",
           "isFromVcenter", "isToVcenter"};

   public static final String USAGE_HEADER = String.join("\t", USAGE_COLUMNS);
   /**
    * Builds "%s\t%s..." with one placeholder per column, so adding a column here requires an extra
    * argument in each render call.
    */
   public static final String USAGE_FORMAT = String.join("\t", Stream.generate(() -> "%s")
           .limit(USAGE_COLUMNS.length).collect(Collectors.toList()));

   /**
    * The report window in epoch milliseconds. This class only stores it; subclasses such as the
    * traffic generator use it for their queries.
    */
   public final long start;
   public final long end;

   public UsageReportGenerator(final long start, final long end) {
      this.start = start;
      this.end = end;
   }

   public String reportType() {
      return ReportType.USAGE.reportType();
   }

   public String header() {

      return USAGE_HEADER;
   }

   /**
    * Deleted replications are marked "false" in the Alive column and fill both the created and
    * deleted dates.
    */
   public List<String> render(DeletedReplicationInfo replication) {
      return Collections.singletonList(
              String.format(USAGE_FORMAT,
                      replication.id, "false", replication.owner,
                      dateFormat(replication.startedAt), dateFormat(replication.deletedAt),
                      replication.vmId, replication.vmName,
                      replication.sourceVimServerUuid, replication.vappReplicationId,
                      replication.sourceSite, replication.sourceOrg,
                      replication.sourceVdcId, replication.sourceVdcName,
                      replication.vAppId, replication.vappName,
                      replication.storageProfile, replication.vimServer,
                      replication.vimServerUuid, replication.datastore, replication.datastoreMoref,
                      replication.destinationSite, replication.destinationOrg,
                      replication.destinationVdcId, replication.destinationVdcName,
                      replication.recoveryState, replication.isReversed, replication.isMigration,
                      replication.isFromVcenter, replication.isToVcenter));
   }

   /**
    * Live replications are marked "true" with an empty deletion date. The two direction flags come
    * from the type: V2C sets the from-vCenter column and C2V the to-vCenter column.
    */
   public List<String> render(VmReplication replication) {
      return Collections.singletonList(
              String.format(USAGE_FORMAT,
                      replication.id, "true", replication.owner,
                      dateFormat(replication.createdAt), "",
                      replication.vmId, replication.vmName,
                      replication.sourceVimServerUuid, replication.vappReplicationId,
                      replication.sourceInfo.site, replication.sourceInfo.org,
                      replication.sourceInfo.vdcId, replication.sourceInfo.vdcName,
                      replication.sourceInfo.vappId, replication.sourceInfo.vappName,
                      replication.storageProfile, replication.vimServer,
                      replication.vimServerUuid, replication.datastore, replication.datastoreMoref,
                      replication.destinationInfo.site, replication.destinationInfo.org,
                      replication.destinationInfo.vdcId, replication.destinationInfo.vdcName,
                      replication.recoveryState, replication.isReversed, replication.isMigration,
                      replication.type == VmReplication.ReplicationType.V2C,
                      replication.type == VmReplication.ReplicationType.C2V));
   }

   /**
    * A fresh SimpleDateFormat is created on each call because the class is not thread-safe. The
    * date uses a two-digit year and the JVM default time zone.
    */
   protected String dateFormat(final long timestamp) {

      return new SimpleDateFormat("MM/dd/yy").format(new Date(timestamp));
   }

   /**
    * NaN and infinities are returned as text because new BigDecimal(double) throws on them. Finite
    * values keep their exact binary expansion without exponent, so 1.5E9 prints "1500000000".
    */
   protected String plainDecimal(double d) {

      if (Double.isNaN(d) || Double.isInfinite(d)) {
         return Double.toString(d);
      }
      return new BigDecimal(d).toPlainString();
   }
}
