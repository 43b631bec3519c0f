/*
 * Extends the tab-separated usage report with daily traffic. For each replication it renders the
 * single usage line from the parent class, then asks the traffic service for day-interval samples
 * over the generator's start and end. It emits one line per sample with the date and transferred
 * bytes appended. If sampling fails, a placeholder sample keeps the replication in the report.
 */
package com.vmware.h4.cloud.service.report;

import com.vmware.h4.cloud.api.model.replication.vm.DeletedReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.service.TrafficService;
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

public class TrafficReportGenerator extends UsageReportGenerator {
   private static final Logger log = LoggerFactory.getLogger(TrafficReportGenerator.class);

   /**
    * The two traffic columns are appended after every usage column, matching the order in which
    * render appends the date and byte values.
    */
   public static final String[] TRAFFIC_COLUMNS =
           ObjectUtil.concat(USAGE_COLUMNS, new String[]{"Timestamp", "Transferred Bytes"});
   public static final String TRAFFIC_HEADER = String.join("\t", TRAFFIC_COLUMNS);

   protected final TrafficService trafficService;

   public TrafficReportGenerator(long start, long end, TrafficService trafficService) {
      super(start, end);
      this.trafficService = trafficService;
   }

   @Override
   public String reportType() {
      return ReportType.TRAFFIC.reportType();
   }

   @Override
   public String header() {
      return TRAFFIC_HEADER;
   }

   /**
    * The deleted-replication record supplies the ids and direction flag the service needs, since
    * no VmReplication exists for it.
    */
   @Override
   public List<String> render(DeletedReplicationInfo replication) {
      final String line = super.render(replication).get(0);
      final DataPoints samples = trafficSamples(replication.id, replication.isToVcenter,replication.managerReplicationId);
      return render(line, samples);
   }

   @Override
   public List<String> render(VmReplication replication) {
      final String line = super.render(replication).get(0);
      final DataPoints samples = trafficSamples(replication);
      return render(line, samples);
   }

   /**
    * Produces one row per sample, each prefixed with the same usage line. An empty sample list
    * yields no rows, so the replication is then missing from the report.
    */
   protected List<String> render(String line, DataPoints samples) {
      final List<String> result = new ArrayList<>();
      for (final DataPoint sample : samples.samples) {
         result.add(line + "\t"
                 + dateFormat(sample.timestamp)
                 + "\t"
                 + plainDecimal(sample.bytes));
      }
      return result;
   }

   /**
    * Requests daily samples across the generator's window. The empty Optional leaves the second
    * argument unset.
    */
   protected DataPoints trafficSamples(String replicationId,
                                       boolean isToVcenter,
                                       String managerReplicationId) {

      try {
         return trafficService.replicationSamples(
                 replicationId,
                 Optional.empty(),
                 isToVcenter,
                 managerReplicationId,
                 Optional.of(Interval.DAY),
                 Optional.of(start),
                 Optional.of(end));
      } catch (Exception e) {
         log.warn("Unable to retrieve traffic samples for manager replication: {}, due to: {}",
                 managerReplicationId, e.getMessage());
         if (log.isTraceEnabled()) {
            log.trace("Manager traffic samples retrieval failure!", e);
         }
         // The fallback is a single sample at timestamp 0 with NaN bytes. The row therefore shows
         // the date of epoch zero and "NaN", as plainDecimal prints NaN as is.
         return new DataPoints(replicationId, Interval.DAY, 0L, 0L,
                 Collections.singletonList(new DataPoint(0L, Double.NaN)));
      }
   }

   /**
    * The service derives ids and direction from the live replication itself. Failure handling
    * matches the overload above.
    */
   protected DataPoints trafficSamples(VmReplication replication) {

      try {
         return trafficService.replicationSamples(
                 replication,
                 Optional.of(Interval.DAY),
                 Optional.of(start),
                 Optional.of(end));
      } catch (Exception e) {
         log.warn("Unable to retrieve traffic samples for manager replication: {}, due to: {}",
                 replication.managerReplicationId, e.getMessage());
         if (log.isTraceEnabled()) {
            log.trace("Manager traffic samples retrieval failure!", e);
         }
         return new DataPoints(replication.id, Interval.DAY, 0L, 0L,
                 Collections.singletonList(new DataPoint(0L, Double.NaN)));
      }
   }
}
