/*
 * Gathers appliance and JVM resource metrics, plus per-request HTTP details, into telemetry model
 * objects. buildApplianceHardwareData draws on several sources: JMX beans, /proc/uptime, Runtime
 * heap figures, shell pipelines over free, /proc/stat and ps run through getCmdOutputValue, and
 * File space queries on / and /tmp. Failures degrade to 0.0 or -1 rather than throwing. The
 * injected fields supply the instance id, network interface count and security context to
 * subclasses. getBestQuiescedType is a ranking helper that subclasses use for replication data.
 */
package com.vmware.h4.common.telemetry;

import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.telemetry.model.ApiData;
import com.vmware.h4.common.telemetry.model.ApplianceHardwareData;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstance;
import com.vmware.subprocess.ShellResult;
import com.vmware.subprocess.Subprocess;
import com.vmware.va.net.NetworkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;

public class BaseTelemetryDataProvider {
   private static final Logger log = LoggerFactory.getLogger(BaseTelemetryDataProvider.class);
   /**
    * 1048576 is 2^20, used to turn byte counts into mebibytes.
    */
   private static final int MB = 1048576;
   private static final String ROOT_DIR = "/";
   private static final String TMP_DIR = "/tmp";
   /**
    * free reports kibibytes by default, so dividing the Mem total by 1024 yields mebibytes.
    */
   private static final String TOTAL_PHYSICAL_MEMORY_CMD = "/usr/bin/free | /usr/bin/grep Mem | /usr/bin/awk '{print $2 / 1024}'";
   /**
    * Used divided by total on the Mem row, times 100, gives a percentage.
    */
   private static final String USED_PHYSICAL_MEMORY_CMD = "/usr/bin/free | /usr/bin/grep Mem | /usr/bin/awk '{print ($3/$2) * 100.0}'";
   /**
    * Fields 2, 4 and 5 of the aggregate cpu line are user, system and idle time. Because these
    * counters accumulate from boot, the result is an average since boot, not current load. For
    * example, user 300, system 100 and idle 600 give 400*100/1000 = 40.
    */
   private static final String SYSTEM_CPU_USAGE_CMD = "/usr/bin/grep 'cpu ' /proc/stat | "
         + "/usr/bin/awk '{usage=($2+$4)*100/($2+$4+$5)} END {print usage}'";
   /**
    * The JVM's pid is fixed into the command once, at class load. tail -1 drops the %CPU header
    * line that ps prints.
    */
   private static final String JVM_CPU_USAGE_CMD = "/usr/bin/ps -p " + ProcessHandle.current().pid() + " -o %cpu | tail -1";

   protected static final String PROTECTION = "protection";
   protected static final String MIGRATION = "migration";

   @Autowired
   protected H4SecurityHolder securityHolder;

   @Autowired
   protected NetworkManager networkManager;

   @Autowired
   protected RuntimeConfigBase runtimeConfig;

   public ApplianceHardwareData buildApplianceHardwareData() {
      final String id = runtimeConfig.instanceUuid().toString();

      final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
      final int numberOfThreads = threadMXBean.getThreadCount();

      // Stays 0.0 if /proc/uptime cannot be read. The first token in the file is seconds since
      // boot.
      double applianceUptime = 0.0;
      try (FileInputStream uptimeFile = new FileInputStream("/proc/uptime")) {
         applianceUptime = Double.parseDouble(new Scanner(uptimeFile).next());
      } catch (IOException e) {
         log.error("Unable to obtain appliance uptime.", e);
      }

      final Runtime runtime = Runtime.getRuntime();
      // Integer division truncates to whole mebibytes.
      final long jvmTotalHeapMemory = runtime.totalMemory() / MB;
      final long jvmUsedHeapMemory = (runtime.totalMemory() - runtime.freeMemory()) / MB;
      final double jvmCpuUsage = getCmdOutputValue(JVM_CPU_USAGE_CMD);
      final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
      final long jvmUptime = runtimeBean.getUptime();
      final double systemCpuUsage = getCmdOutputValue(SYSTEM_CPU_USAGE_CMD);

      // The cast drops the fractional mebibytes that the awk division produces.
      final long totalPhysicalMem = (long) getCmdOutputValue(TOTAL_PHYSICAL_MEMORY_CMD);
      final double usedPhysicalMemory = getCmdOutputValue(USED_PHYSICAL_MEMORY_CMD);

      final long totalRootDirSpace = getTotalDirSpace(ROOT_DIR);
      final double usedRootDirSpace = getDirSpaceUsagePercent(ROOT_DIR);

      final long totalTmpDirSpace = getTotalDirSpace(TMP_DIR);
      final double usedTmpDirSpace = getDirSpaceUsagePercent(TMP_DIR);

      final int nics = networkManager.getNics().size();

      return new ApplianceHardwareData(id, numberOfThreads, applianceUptime, jvmTotalHeapMemory, jvmUsedHeapMemory,
            jvmCpuUsage, jvmUptime, systemCpuUsage, totalPhysicalMem, usedPhysicalMemory, totalRootDirSpace,
            usedRootDirSpace, totalTmpDirSpace, usedTmpDirSpace, nics);
   }

   /**
    * The command runs through /bin/sh -c so that its pipes are interpreted. The result is 0.0 when
    * the command cannot be launched or exits non-zero. The output is rounded to two places by
    * formatting and reparsing; Locale.ROOT keeps '.' as the separator that parseDouble needs. For
    * example, "37.4567" becomes "37.46" and then 37.46.
    */
   protected double getCmdOutputValue(final String inputCmd) {
      final String[] cmd = { "/bin/sh", "-c", inputCmd };
      final DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
      double cmdValue = 0.0;

      ShellResult shellResult = null;
      try {
         shellResult = Subprocess.exec(cmd);
      } catch (Exception e) {
         log.error("Unable to obtain specified command output value: " + inputCmd, e);
      }

      // Numeric output rounded to two decimal places
      if (shellResult != null && shellResult.getExitCode() == 0) {
         cmdValue = Double.parseDouble(df.format(Double.parseDouble(shellResult.getStdout())));
      }

      return cmdValue;
   }

   /**
    * Returns -1 for a missing directory; otherwise the filesystem's total size in whole mebibytes.
    */
   protected long getTotalDirSpace(final String directory) {
      final File dir = new File(directory);
      return dir.exists() ? dir.getTotalSpace() / MB : -1L;
   }

   /**
    * Counts anything not usable by this JVM as used, so space reserved on the filesystem also
    * appears as used. Example: total 1000 bytes and usable 250 give 0.75, reported as 75.0.
    * Returns -1.0 for a missing directory.
    */
   protected double getDirSpaceUsagePercent(final String directory) {
      final File dir = new File(directory);
      final DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

      if (!dir.exists()) {
         return -1.0;
      }

      final long getTotalDirSpace = dir.getTotalSpace();
      final long getFreeUsableDirSpace = dir.getUsableSpace();
      final double usedSpace = (double) (getTotalDirSpace - getFreeUsableDirSpace) / (double) getTotalDirSpace;

      return Double.parseDouble(df.format(usedSpace * 100.0));

   }

   /**
    * Records the names of query and form parameters, joined by commas, but not their values. The
    * operation id is captured twice: once from the request header and once from the logging MDC of
    * the current thread.
    */
   public ApiData buildApiData(final HttpServletRequest request, final HttpServletResponse response,
         final long requestProcessingTime) {
      final String url = request.getRequestURL().toString();
      return new ApiData(url, request.getProtocol(), request.getMethod(),
            String.join(",", Collections.list(request.getParameterNames())), response.getStatus(),
            request.getHeader("Accept"), request.getHeader("User-Agent"), request.getHeader("operationID"),
            MDC.get("operationID"), request.getHeader("Accept-Language"), requestProcessingTime);
   }

   /**
    * Returns null for an empty set. Otherwise it picks by rank: applicationQuiesced, then
    * fileSystemQuiesced, then none. For example, {fileSystemQuiesced, none} yields
    * "fileSystemQuiesced".
    */
   protected String getBestQuiescedType(final Set<ReplicationInstance.QuiescedType> quiescedTypes) {
      String quiescedType = null;
      if (!quiescedTypes.isEmpty()) {
         if (quiescedTypes.contains(ReplicationInstance.QuiescedType.applicationQuiesced)) {
            quiescedType = ReplicationInstance.QuiescedType.applicationQuiesced.name();
         } else if (quiescedTypes.contains(ReplicationInstance.QuiescedType.fileSystemQuiesced)) {
            quiescedType = ReplicationInstance.QuiescedType.fileSystemQuiesced.name();
         } else {
            quiescedType = ReplicationInstance.QuiescedType.none.name();
         }
      }
      return quiescedType;
   }
}
