/*
 * Builds tab-separated disk usage report rows for live and deleted replications. Each row starts
 * with the base usage line from the parent generator. It then adds a timestamp and a byte value
 * for every daily sample fetched from DiskUsageService over the generator's start-end window. If
 * fetching fails, a single placeholder sample is used, so the replication still yields one row.
 */
package com.vmware.h4.cloud.service.report;

import com.vmware.h4.cloud.api.model.replication.vm.DeletedReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.service.DiskUsageService;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.manager.api.timeseries.DataPoint;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskUsageReportGenerator extends UsageReportGenerator {
   private static final Logger log = LoggerFactory.getLogger(DiskUsageReportGenerator.class);

   /**
    * Base usage columns followed by the two sample columns, in the same order as the fields
    * appended in render(String, DataPoints).
    */
   public static final String[] DISK_USAGE_COLUMNS = ObjectUtil.concat(
      USAGE_COLUMNS,
      new String[]{
         "Timestamp",
         "Disk Space"}
   );

   public static final String DISK_USAGE_HEADER = String.join("\t", DISK_USAGE_COLUMNS);

   protected final DiskUsageService diskUsageService;

   public DiskUsageReportGenerator(long start, long end, DiskUsageService diskUsageService) {
      super(start, end);
      this.diskUsageService = diskUsageService;
   }

   @Override
   public String reportType() {
      return ReportType.DISK_USAGE.reportType();
   }

   @Override
   public String header() {
      return DISK_USAGE_HEADER;
   }

   @Override
   public List<String> render(DeletedReplicationInfo replication) {
      // Only the first line of the parent's rendering is used, as the prefix of every sample row.
      String line = super.render(replication).get(0);
      DataPoints samples = diskUsageSamples(replication.id, replication.managerReplicationId);
      return render(line, samples);
   }

   @Override
   public List<String> render(VmReplication replication) {
      String line = super.render(replication).get(0);
      DataPoints samples = diskUsageSamples(replication);
      return render(line, samples);
   }

   /**
    * Produces one output line per sample, in sample order. For example, prefix "a\tb" and one
    * sample give "a\tb\t<formatted timestamp>\t<bytes>". An empty sample list gives no rows for
    * that replication.
    */
   protected List<String> render(String line, DataPoints samples) {
      List<String> result = new ArrayList<>();
      for (DataPoint sample : samples.samples) {
         result.add(line +
                    "\t" + dateFormat(sample.timestamp) + "\t" +
                    plainDecimal(sample.bytes));
      }
      return result;
   }

   /**
    * Deleted replications are looked up by id and manager replication id, with a daily interval
    * across start to end.
    */
   protected DataPoints diskUsageSamples(String replicationId, String managerReplicationId) {
      try {
         return diskUsageService.getDiskUsageSamples(replicationId,
                                                     Optional.empty(),
                                                     managerReplicationId,
                                                     Optional.of(Interval.DAY),
                                                     Optional.of(start),
                                                     Optional.of(end));
      } catch (Exception e) {
         log.warn("Unable to retrieve disk usage samples for manager replication: {}, due to: {}",
                  managerReplicationId, e.getMessage());
         if (log.isTraceEnabled()) {
            log.trace("Manager traffic samples retrieval failure!", e);
         }
         // Placeholder built from 0 and NaN. The warning logs only the message, and the stack
         // trace is logged only at trace level.
         return new DataPoints(replicationId, Interval.DAY, 0, 0, Collections.singletonList(new DataPoint(0, Double.NaN)));
      }
   }

   /**
    * Live replications are passed whole to replicationSamples, with the same daily interval and
    * window.
    */
   protected DataPoints diskUsageSamples(VmReplication replication) {
      try {
         return diskUsageService.replicationSamples(replication,
                                                    Optional.of(Interval.DAY),
                                                    Optional.of(start),
                                                    Optional.of(end));
      } catch (Exception e) {
         log.warn("Unable to retrieve traffic samples for manager replication: {}, due to: {}",
                  replication.managerReplicationId, e.getMessage());
         if (log.isTraceEnabled()) {
            log.trace("Manager traffic samples retrieval failure!", e);
         }
         return new DataPoints(replication.id, Interval.DAY, 0, 0, Collections.singletonList(new DataPoint(0, Double.NaN)));
      }
   }
}
