/*
 * Writes usage, traffic and disk-usage reports as tab-separated text straight into an HTTP
 * response. Each public entry point resolves the optional interval bounds with the inherited start
 * and end helpers and builds the matching generator, each a UsageReportGenerator, for report. It
 * then posts a management event for success, or posts one carrying the exception and rethrows.
 * report checks the interval and sets status, content type and an inline Content-Disposition file
 * name. It then writes the header and renders rows for deleted replications followed by live ones,
 * flushing every 50 replications.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.replication.vm.DeletedReplicationInfo;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.DeletedReplicationRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.service.report.DiskUsageReportGenerator;
import com.vmware.h4.cloud.service.report.TrafficReportGenerator;
import com.vmware.h4.cloud.service.report.UsageReportGenerator;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.report.BaseReportService;
import com.vmware.h4.common.util.VersionUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class ReportService extends BaseReportService {
    private final static Logger log = LoggerFactory.getLogger(ReportService.class);

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected TrafficService trafficService;

    @Autowired
    protected DiskUsageService diskUsageService;

    @Autowired
    protected VmReplicationRepo vmReplicationRepo;

    /**
     * Source of the replications deleted within the report interval, which are written before the
     * live ones.
     */
    @Autowired
    protected DeletedReplicationRepo deadReplicationsRepo;
    @Autowired
    protected ManagementEventsService eventsService;


    public void usageReport(HttpServletRequest request,
                            HttpServletResponse response,
                            Optional<Long> start,
                            Optional<Long> end) {
        log.debug("User-supplied usage report interval: {} to {}", start, end);
        // Resolved once and used both by the report and by the event lambdas, so each event
        // records the same interval that was reported.
        long resolvedStart = start(start);
        long resolvedEnd = end(end);

        try{
            report(request, response, new UsageReportGenerator(resolvedStart, resolvedEnd));
            // The success event is posted only after the whole report has been written; it is
            // handed to postEvent as a supplier.
            eventsService.postEvent(() -> eventsService.buildReportEvent(EventType.usageReport,resolvedStart,resolvedEnd,null));
        }catch (Exception e){
            // Failures, including a rejected interval or a writer that cannot be obtained, are
            // recorded in the event and then rethrown to the caller.
            eventsService.postEvent(() -> eventsService.buildReportEvent(EventType.usageReport,resolvedStart,resolvedEnd,e));
            throw e;
        }
    }

    public void trafficReport(HttpServletRequest request,
                              HttpServletResponse response,
                              Optional<Long> start,
                              Optional<Long> end) {
        log.debug("User-supplied traffic report interval: {} to {}", start, end);
        long resolvedStart = start(start);
        long resolvedEnd = end(end);

        try{
            // Same flow as the usage report, except that this generator is also given
            // trafficService.
            report(request, response, new TrafficReportGenerator(resolvedStart, resolvedEnd, trafficService));
            eventsService.postEvent(() -> eventsService.buildReportEvent(EventType.trafficReport,resolvedStart,resolvedEnd,null));
        }catch (Exception e){
            eventsService.postEvent(() -> eventsService.buildReportEvent(EventType.trafficReport,resolvedStart,resolvedEnd,e));
            throw e;
        }

    }

    public void diskUsageReport(HttpServletRequest request,
                                HttpServletResponse response,
                                Optional<Long> start,
                                Optional<Long> end) {
        log.debug("User-supplied disk usage report interval: {} to {}", start, end);
        long resolvedStart = start(start);
        long resolvedEnd = end(end);

        try{
            // Same flow again, with a generator that is also given diskUsageService.
            report(request, response, new DiskUsageReportGenerator(resolvedStart, resolvedEnd, diskUsageService));
            eventsService.postEvent(() -> eventsService.buildReportEvent(EventType.diskUsageReport,resolvedStart,resolvedEnd,null));
        }catch (Exception e){
            eventsService.postEvent(() -> eventsService.buildReportEvent(EventType.diskUsageReport,resolvedStart,resolvedEnd,e));
            throw e;
        }
    }

    protected void report(HttpServletRequest request,
                          HttpServletResponse response,
                          UsageReportGenerator generator) {
        if (log.isDebugEnabled()) {
            log.debug("Generating {} report from {} to {}", generator.reportType(), new Date(generator.start), new Date(generator.end));
        }

        // Checked before any status or header is set, so a rejected interval leaves the response
        // untouched and the entry point posts a failure event.
        validateInterval(generator.start, generator.end);

        //A file name date format that is human-sortable and file-name-safe
        Format fileNameDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_z");
        // The name is reportType, then -report-, the instance UUID and the current time in the
        // format above, ending in .tsv. The timestamp is when the report is generated, not either
        // interval bound.
        String fileName = String.format(generator.reportType() + "-report-%s-%s.tsv", runtimeConfig.instanceUuid(), fileNameDateFormat.format(new Date()));

        response.setStatus(HttpStatus.OK.value());
        response.setContentType(VersionUtils.resolveTsvContentType(request));

        // The inline disposition asks the client to display the content rather than save it, while
        // still suggesting the file name.
        response.addHeader("Content-Disposition", ContentDisposition.builder("inline").filename(fileName).build().toString());

        final PrintWriter writer;
        try {
            writer = response.getWriter();
        } catch (IOException e) {
            log.warn("Unable to obtain response's PrintWriter", e);
            // Wrapped as an unchecked exception, so it passes through the entry points' catch,
            // which records the failure event.
            throw new RuntimeException(e);
        }
        // The header row comes first, and all deleted-replication rows precede the
        // live-replication rows in the file.
        writer.println(generator.header());

        streamDeadReplications(writer,generator);
        streamAliveReplications(writer,generator);
    }

    protected void streamDeadReplications(PrintWriter writer, UsageReportGenerator generator) {

        int i = 0;


        // Only deletions within the interval are rendered, and each one may produce several lines.
        List<DeletedReplicationInfo> deadReplications = deadReplicationsRepo.findWithinInterval(generator.start, generator.end);
            for (DeletedReplicationInfo replication : deadReplications) {
                i += 1;
                for (String line : generator.render(replication)) {
                    writer.println(line);
                }
                // Flushes after every 50th replication (the 50th, 100th and so on), not after
                // every line, so a long report reaches the client in chunks.
                if (i % 50 == 0) {
                    // Flush the stream once in a while.
                    writer.flush();
                }
            }
        }

    protected void streamAliveReplications(PrintWriter writer, UsageReportGenerator generator) {
        int i = 0;

            // Takes live HBR replications that started before the interval end. No lower bound is
            // applied here, so the generator also receives those that began before the start.
            for (VmReplication replication : vmReplicationRepo.findHbrReplicationsStartedBefore(generator.end)) {
                i += 1;
                for (String line : generator.render(replication)) {
                    writer.println(line);
                }
                if (i % 50 == 0) {
                    // Flush the stream once in a while.
                    writer.flush();
                }
            }
        }

    }
