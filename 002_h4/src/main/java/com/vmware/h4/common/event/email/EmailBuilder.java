/*
 * Renders the subject and body text of event notification, test and report emails, and maps stored
 * email settings to the EmailParams that BaseEmailService consumes. The subject builders share one
 * pattern: an optional prefix, the site in brackets, a title, then the organization in parentheses
 * unless it is "System". createEmailBody lists every event through createEventText using one UTC
 * formatter. toEmailParams fills in a NONE default so its params always carry a secure mode.
 */
package com.vmware.h4.common.event.email;

import com.vmware.h4.common.api.event.EmailSettings;
import com.vmware.h4.common.event.model.Event;
import com.vmware.h4.common.event.model.EventCategory;
import com.vmware.util.CertUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public final class EmailBuilder {

   public static final String NEW_LINE = "\n";
   /**
    * Uses dashes in the time part and a literal Z; createEmailBody pairs it with the UTC zone so
    * the Z is accurate, and the epoch formats as 1970-01-01T00-00-00Z.
    */
   public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH-mm-ss'Z'";

   /**
    * Example: prefix "[ALERT]", site "s1", category systemMonitoring, org "acme" and two events,
    * one of them an error, give "[ALERT] [s1] System Monitoring (acme) - 2 events (errors: 1,
    * warnings: 0)".
    */
   public static String createEmailSubject(String subjectPrefix, String site,
         EventCategory category, String org, List<Event> events) {
      StringBuilder sb = new StringBuilder();
      if (!StringUtils.isEmpty(subjectPrefix)) {
         sb.append(subjectPrefix).append(" ");
      }
      sb.append("[").append(site).append("] ");
      sb.append(EmailBuilder.getCategoryDescription(category));
      if (!"System".equals(org)) {
         sb.append(" (").append(org).append(")");
      }
      // The singular form is used for any count not greater than one, so an empty list reads " - 0
      // event".
      sb.append(" - ").append(events.size());
      if (events.size() > 1) {
         sb.append(" events");
      } else {
         sb.append(" event");
      }
      // Other log levels count toward neither total, so the suffix is left off when no event is a
      // warning or an error.
      long warnCount = events.stream().filter(e -> e.logLevel == Event.LogLevel.warn).count();
      long errorCount = events.stream().filter(e -> e.logLevel == Event.LogLevel.error).count();
      if (warnCount > 0 || errorCount > 0) {
         sb.append(" (errors: ").append(errorCount).append(", warnings: ").append(warnCount).append(")");
      }
      return sb.toString();
   }

   public static String createEmailBody(String site, EventCategory category,
         String org, List<Event> events) {
      StringBuilder sb = new StringBuilder();
      if (events.size() > 1) {
         sb.append("There are ").append(events.size()).append(" new ").append(EmailBuilder.getCategoryDescription(category))
            .append(" events");
      } else {
         sb.append("There is ").append(events.size()).append(" new ").append(EmailBuilder.getCategoryDescription(category))
            .append(" event");
      }
      if (!"System".equals(org)) {
         sb.append(" for organization '").append(org).append("'");
      }
      sb.append(" in site '").append(site).append("'").append(".").append(NEW_LINE);
      boolean hasWarnOrError = events.stream()
            .anyMatch(e -> (e.logLevel == Event.LogLevel.warn || e.logLevel == Event.LogLevel.error));
      if (hasWarnOrError) {
         sb.append("Some of the events represent warnings or errors.").append(" ");
         // Categories without a case get only the fixed sentence, followed by the newline.
         switch (category) {
         case replicationManagement -> sb.append("Check replications activities.");
         case systemManagement -> sb.append("Check configuration activities.");
         case systemSupport -> sb.append("Check system activities.");
         case reports -> sb.append("Check reports activities.");
         case sessionManagement -> sb.append("Check session activities.");
         case systemMonitoring -> sb.append("Check system configuration or connectivity.");
         case replicationMonitoring -> sb.append("Check the replications status for more details.");
         default -> {
         }
         }
         sb.append(NEW_LINE);
      }
      sb.append(NEW_LINE);
      sb.append("List of events:");
      // A new formatter is created on each call because SimpleDateFormat keeps mutable state; it
      // is reused for every event in this body.
      DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      events.forEach(e -> {
         // Two newlines before each event put a blank line between the heading and the first
         // event, and between each pair of events.
         sb.append(NEW_LINE).append(NEW_LINE);
         sb.append(EmailBuilder.createEventText(e, dateFormat));
      });
      return sb.toString();
   }

   /**
    * Prints the raw timestamp and then the same instant through the given formatter. The Op id
    * line has no trailing newline, and details, when present, follow as three-space-indented key:
    * value lines with null values shown as null.
    */
   public static String createEventText(Event event, DateFormat dateFormat) {
      StringBuilder sb = new StringBuilder();
      sb.append("Event type: ").append(event.eventType).append(NEW_LINE);
      sb.append("Description: ").append(event.description).append(NEW_LINE);
      sb.append("Level: ").append(event.logLevel).append(NEW_LINE);
      sb.append("Timestamp: ").append(event.timestamp).append(NEW_LINE);
      sb.append("Date: ").append(dateFormat.format(event.timestamp)).append(NEW_LINE);
      sb.append("Resource id: ").append(event.resourceId).append(NEW_LINE);
      sb.append("Instance id: ").append(event.serverInstanceId).append(NEW_LINE);
      sb.append("Op id: ").append(event.opId);
      if (!event.details.isEmpty()) {
         sb.append(NEW_LINE).append("Details:");
         event.details.forEach((k, v) -> {
            sb.append(NEW_LINE).append("   ").append(k).append(": ").append((v != null)? v.toString() : "null");
         });
      }
      return sb.toString();
   }

   public static String createTestEmailSubject(String subjectPrefix, String site, String org) {
      StringBuilder sb = new StringBuilder();
      if (!StringUtils.isEmpty(subjectPrefix)) {
         sb.append(subjectPrefix).append(" ");
      }
      sb.append("[").append(site).append("] ");
      sb.append("VMware Cloud Director Availability test email");
      if (!"System".equals(org)) {
         sb.append(" (").append(org).append(")");
      }
      return sb.toString();
   }

   public static String createReportEmailSubject(String subjectPrefix, String site, String org, String reportSubject) {
      StringBuilder sb = new StringBuilder();
      if (!StringUtils.isEmpty(subjectPrefix)) {
         sb.append(subjectPrefix).append(" ");
      }
      sb.append("[").append(site).append("] ");
      sb.append(reportSubject);
      if (!"System".equals(org)) {
         sb.append(" (").append(org).append(")");
      }
      return sb.toString();
   }

   public static String createTestEmailBody(String site, String org) {
      StringBuilder sb = new StringBuilder();
      sb.append("VMware Cloud Director Availability test email");
      if (!"System".equals(org)) {
         sb.append(" for organization '").append(org).append("'");
      }
      sb.append(" in site '").append(site).append("'").append(".");
      return sb.toString();
   }

   /**
    * Unlisted categories map to an empty string, which leaves subjects and bodies without a
    * category name.
    */
   public static String getCategoryDescription(EventCategory category) {
      return switch (category) {
         case replicationManagement -> "Replications Activities";
         case systemManagement -> "Configuration Activities";
         case systemSupport -> "System Activities";
         case reports -> "Reports Activities";
         case sessionManagement -> "Session Activities";
         case systemMonitoring -> "System Monitoring";
         case replicationMonitoring -> "Replications Monitoring";
         default -> "";
      };
   }

   /**
    * Secure mode is mapped by constant name, so an API mode whose name has no match here makes
    * valueOf throw IllegalArgumentException, and a missing mode becomes NONE. Credentials are
    * copied only when authentication is enabled; createJavaMailSender turns on SMTP auth from a
    * non-empty username. The port is copied as is, and a value of zero or less selects the
    * sender's default.
    */
   public static EmailParams toEmailParams(EmailSettings emailSettings) {
      EmailParams params = new EmailParams();
      params.setHostname(emailSettings.smtpServerSettings.host);
      params.setPort(emailSettings.smtpServerSettings.port);
      if (emailSettings.smtpServerSettings.smtpSecureMode != null) {
         params.setSecureMode(SmtpSecureMode.valueOf(emailSettings.smtpServerSettings.smtpSecureMode.name()));
      }
      if (params.getSecureMode() == null) {
         params.setSecureMode(SmtpSecureMode.NONE);
      }
      // The trust store text goes to CertUtil.create as a one-element array; without it the sender
      // uses the JVM default trust.
      if (!StringUtils.isEmpty(emailSettings.smtpServerSettings.sslTrustStore)) {
         params.setSslTrustStore(CertUtil.create(new String[]{emailSettings.smtpServerSettings.sslTrustStore}));
      }
      if (emailSettings.smtpServerSettings.isUseAuthentication) {
         params.setUsername(emailSettings.smtpServerSettings.username);
         params.setPassword(emailSettings.smtpServerPassword);
      }
      params.setEmailFrom(emailSettings.fromEmailAddress);
      return params;
   }
}
