/*
 * Provides diagnostics for subclasses to expose: boot times, lookup service and NTP reachability,
 * disk usage, and runtime control of logback logger levels. Connectivity checks return null on
 * success and an ApiError from ApiErrorProvider on failure, so callers test the result for null.
 * Subclasses supply the database check. The appliance boot time comes from the uptime command and
 * is cached in a volatile field once it has been read successfully.
 */
package com.vmware.h4.common.diagnostics;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.DiskUsage;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.exceptions.common.FailedToConnectToNtpServerException;
import com.vmware.h4.exceptions.common.FailedToCreateLookupServiceGateway;
import com.vmware.h4.exceptions.common.LookupServiceNotConfiguredException;
import com.vmware.spring.config.AppConfig;
import com.vmware.subprocess.ShellResult;
import com.vmware.subprocess.Subprocess;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseDiagnosticsService {

   @Autowired
   protected AppConfig appConfig;

   @Autowired
   protected RuntimeConfigBase runtimeConfig;

   @Autowired
   protected ApiErrorProvider apiErrorProvider;

   /**
    * The private constructor means only code inside this outer class can create BuildInfo values.
    */
   protected static class BuildInfo {
      public final String buildVersion;
      public final long buildDate;

      private BuildInfo(String buildVersion, long buildDate) {
         this.buildVersion = buildVersion;
         this.buildDate = buildDate;
      }
   }

   private static final Logger log = LoggerFactory.getLogger(BaseDiagnosticsService.class);

   public static final String LS_URL_PROPERTY = "ls.url";
   public static final String LS_THUMBPRINT_PROPERTY = "ls.thumbprint";

   private static final String NTP_STATUS = "/opt/vmware/h4/bin/ntpstatus.py";
   private static final String UPTIME = "/usr/bin/uptime";
   private static final DateTimeFormatter UPTIME_DATETIME_FORMAT =
         DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

   /**
    * Set when this instance is constructed, so it marks service start, not machine start.
    */
   protected final long serviceBootTimestamp = System.currentTimeMillis();
   /**
    * -1 means not yet known; any positive value is the cached result, and volatile makes it
    * visible across threads.
    */
   protected volatile long appliaceBootTimestamp = -1;


   public long getServiceBootTimestamp() {
      return serviceBootTimestamp;
   }

   public long getApplianceBootTimestamp() {
      // The volatile field is read once into a local so the check and the return see the same
      // value; two threads racing here only run the command twice.
      long cachedValue = appliaceBootTimestamp;
      if (cachedValue > 0) {
           return cachedValue;
      }

      try {
           String stdout = Subprocess.exec(5000, UPTIME, "--since").getStdout().trim();
           // The output is a local date-time in yyyy-MM-dd HH:mm:ss form with no offset, so it is
           // placed in the system default zone before converting to epoch seconds.
           long unixTimestampInSeconds = LocalDateTime.parse(stdout, UPTIME_DATETIME_FORMAT).
                 atZone(ZoneId.systemDefault()).toEpochSecond();

           // Seconds become milliseconds to match getServiceBootTimestamp; for example 1,000
           // seconds becomes 1,000,000.
           long result = TimeUnit.SECONDS.toMillis(unixTimestampInSeconds);
           appliaceBootTimestamp = result;

           return result;
      } catch (Exception e) {
           // Any failure, such as a timeout or output that does not parse, leaves the cache unset,
           // so the next call runs the command again.
           log.warn("Could not parse the output of 'uptime'");
      }

      return -1;
   }

   public ApiError checkLookupServiceConnectivity() {
      // Loads the configuration before reading so the two properties reflect the current state.
      appConfig.load();
      String lsUrl = (String) appConfig.getProperty(LS_URL_PROPERTY);
      String lsThumbprint = (String) appConfig.getProperty(LS_THUMBPRINT_PROPERTY);

      // Both url and thumbprint are required; if either is blank, the not-configured error is
      // returned and no connection is attempted.
      if (StringUtils.isBlank(lsUrl) || StringUtils.isBlank(lsThumbprint)) {
           return convertToApiError(new LookupServiceNotConfiguredException());
      }

      try {
           // Success means only that the gateway was created without
           // FailedToCreateLookupServiceGateway; the gateway itself is not kept, and other
           // exception types are not caught here.
           runtimeConfig.createLsGateway(lsUrl, lsThumbprint);
      } catch (FailedToCreateLookupServiceGateway e) {
           return convertToApiError(e);
      }
      return null;
   }

   public ApiError checkNtpConnectivity() {
      try {
           ShellResult ntpStatus = Subprocess.exec(5000, NTP_STATUS);
           String stderr = ntpStatus.getStderr().trim();
           // Any non-blank stderr from the script counts as failure even if stdout has content;
           // stdout is logged only on success.
           if (!"".equals(stderr)) {
                log.error(stderr);
                return convertToApiError(new FailedToConnectToNtpServerException());
           } else {
                log.info(ntpStatus.getStdout());
           }
      } catch (Exception e) {
           return convertToApiError(e);
      }
      return null;
   }

   protected abstract ApiError checkDbConnectivity();

   public DiskUsage checkDiskUsage() {
      try {
           // Measures the filesystem that holds the root path; usable space can be lower than free
           // space because it counts only what this process may use.
           File file = new File("/");
           long total = file.getTotalSpace();
           long usable = file.getUsableSpace();
           long free = file.getFreeSpace();

           return new DiskUsage(total, usable, free);
      } catch (Exception e) {
           log.error("Could not determine total/usable/free disk space.", e);
      }

      // Null signals that disk usage could not be determined.
      return null;
   }

   public ApiError convertToApiError(Exception e) {
      ApiError apiError = apiErrorProvider.convertException(e);
      return apiError;
   }

   public void setLogLevel(LoggerInfo loggerInfo) {
      // The cast requires SLF4J to be bound to logback.
      LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
      ch.qos.logback.classic.Logger logger = loggerContext.getLogger(loggerInfo.logger);
      //we make sure that logger has no level when param is empty
      logger.setLevel(StringUtils.isBlank(loggerInfo.level) ? null : Level.toLevel(loggerInfo.level));
   }

   public List<LoggerInfo> getLogLevels() {
      LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
      // Only loggers with an explicit level are listed, so a logger cleared through setLogLevel
      // drops out of this list.
      return loggerContext.getLoggerList().stream().
            filter(l -> l.getLevel() != null).
            map(l -> {
                 return new LoggerInfo(l.getName(), l.getLevel().levelStr);
            }).
            collect(Collectors.toList());
   }
}
