/*
 * Sends event, test and report emails through EmailService. Each entry point loads the provider
 * email settings and decrypts any stored SMTP password. It then builds EmailParams with timeouts
 * and an EmailBuilder subject and body. The message goes to sendEmailWithModeFallback, which may
 * retry with STARTTLS and then SSL. The final sendEmail checks the host, sender and recipients
 * before calling the emailer. Failures while sending event emails are only logged, while test and
 * report failures propagate to the caller.
 */
package com.vmware.h4.manager.event;

import com.vmware.h4.common.api.event.EmailSettings;
import com.vmware.h4.common.api.event.EmailTestSpec;
import com.vmware.h4.common.event.EventsSender;
import com.vmware.h4.common.event.email.EmailBuilder;
import com.vmware.h4.common.event.email.EmailParams;
import com.vmware.h4.common.event.email.EnumEmailerExceptionHandling;
import com.vmware.h4.common.event.email.SmtpSecureMode;
import com.vmware.h4.common.event.model.Event;
import com.vmware.h4.common.event.model.EventCategory;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.exceptions.common.EmailSendException;
import com.vmware.h4.exceptions.common.EmailSettingsConfigurationException;
import com.vmware.h4.manager.config.RuntimeConfig;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EmailEventsSender implements EventsSender {

   private static final Logger log = LoggerFactory.getLogger(EmailEventsSender.class);

   @Autowired
   protected EmailService emailer;

   @Autowired
   protected NotificationConfigService notificationConfigService;

   @Autowired
   protected SecretKeeper secretKeeper;

   @Autowired
   RuntimeConfig runtimeConfig;

   /**
    * Timeouts in milliseconds for event and report emails, with defaults of 10 s to connect and 45
    * s overall.
    */
   @Value("${email.smtp.connectionTimeout:10000}")
   protected int connectionTimeoutMs;

   @Value("${email.smtp.timeout:45000}")
   protected int timeoutMs;

   /**
    * Shorter timeouts used only by test emails, with defaults of 5 s and 15 s.
    */
   @Value("${email.smtp.test.connectionTimeout:5000}")
   protected int testConnectionTimeoutMs;

   @Value("${email.smtp.test.timeout:15000}")
   protected int testTimeoutMs;

   /* EventsSender interface *********************************************************************/

   @Override
   public void postEvents(String org, EventCategory category, List<Event> events) {
      // Settings are read outside the try, so a failure to load or decrypt them reaches the
      // caller. Any failure while sending below is only logged.
      EmailSettings emailSettings = getEmailSettings();
      try {
         sendEmail(emailSettings, org, category, events);
      } catch (Exception e) {
         log.error("Failed to send email for events.", e);
      }
   }

   /* External interface *************************************************************************/

   /**
    * Sends a test email, using the configured settings, to the address in the given spec.
    */
   public void testEmail(EmailTestSpec testSpec) {
      // Any failure, whether from loading the settings or from sending, propagates to the caller.
      EmailSettings emailSettings = getEmailSettings();
      sendTestEmail(emailSettings, testSpec);
   }

   /**
    * Sends an email with a report. Addresses come from the configured email notification settings.
    */
   public void reportEmail(String reportSubject, String plainTextReport) {
      EmailSettings emailSettings = getEmailSettings();
      sendReportEmail(emailSettings, reportSubject, plainTextReport);
   }

   /* Protected methods **************************************************************************/

   protected EmailSettings getEmailSettings() {
      // Fetched from the config service on every send rather than kept in this class.
      EmailSettings providerEmailSettings = notificationConfigService.getProviderConfig().emailSettings;
      // A non-empty password is passed through secretKeeper.decrypt and the result is set with
      // withSmtpServerPassword. A null or empty password is used as is.
      if (!StringUtils.isEmpty(providerEmailSettings.smtpServerPassword)) {
         providerEmailSettings = providerEmailSettings.withSmtpServerPassword(
               secretKeeper.decrypt(providerEmailSettings.smtpServerPassword));
      }
      return providerEmailSettings;
   }

   protected void sendEmail(
         EmailSettings emailSettings, String org, EventCategory category, List<Event> events)
         throws Exception {
      // Base parameters come from the settings, then the timeouts are overridden with the regular
      // values.
      EmailParams params = EmailBuilder.toEmailParams(emailSettings);
      params.setConnectionTimeoutMs(connectionTimeoutMs);
      params.setTimeoutMs(timeoutMs);

      // May be null or empty, in which case sendEmail logs and returns without sending.
      List<String> emailTo = emailSettings.alertEmailTo;

      params.setSubjectText(
            EmailBuilder.createEmailSubject(emailSettings.defaultSubjectPrefix,
                  site(), category, org, events));
      params.setBodyText(EmailBuilder.createEmailBody(site(), category, org, events));
      params.setTextBody(true);

      // The emailer gets IgnoreOnlyAddressExceptions. Whatever still escapes is caught and logged
      // by postEvents.
      sendEmailWithModeFallback(params, emailTo, EnumEmailerExceptionHandling.IgnoreOnlyAddressExceptions);
   }

   /**
    * Test emails use the regular settings but with the test timeouts, and all exceptions are
    * thrown back to the caller.
    */
   protected void sendTestEmail(EmailSettings emailSettings, EmailTestSpec testSpec) {
      EmailParams params = EmailBuilder.toEmailParams(emailSettings);
      params.setConnectionTimeoutMs(testConnectionTimeoutMs);
      params.setTimeoutMs(testTimeoutMs);

      // A single recipient taken from the spec. A null address still gives a one-element list, so
      // the empty-recipient shortcut in sendEmail does not apply.
      List<String> emailTo = Arrays.asList(new String[] { testSpec.toEmailAddress });

      params.setSubjectText(
            EmailBuilder.createTestEmailSubject(emailSettings.defaultSubjectPrefix,
                  site(), "System"));
      params.setBodyText(EmailBuilder.createTestEmailBody(site(), "System"));
      params.setTextBody(true);

      // With ThrowAllExceptions, the caller of testEmail sees the failure.
      sendEmailWithModeFallback(params, emailTo, EnumEmailerExceptionHandling.ThrowAllExceptions);
   }

   protected void sendReportEmail(
         EmailSettings emailSettings, String reportSubject, String plainTextReport) {
      EmailParams params = EmailBuilder.toEmailParams(emailSettings);
      params.setConnectionTimeoutMs(connectionTimeoutMs);
      params.setTimeoutMs(timeoutMs);

      List<String> emailTo = emailSettings.alertEmailTo;

      params.setSubjectText(
            EmailBuilder.createReportEmailSubject(emailSettings.defaultSubjectPrefix,
                  site(), "System", reportSubject));
      // The report text is used unchanged as the plain text body.
      params.setBodyText(plainTextReport);
      params.setTextBody(true);

      sendEmailWithModeFallback(params, emailTo, EnumEmailerExceptionHandling.IgnoreOnlyAddressExceptions);
   }

   /**
    * Handles fallbacks to STARTTLS and SSL for email secure modes. If sending without a secure
    * mode fails on a non-default port with a username set, we retry with STARTTLS and then fall
    * back to SSL if failure.
    */
   protected void sendEmailWithModeFallback(
         EmailParams params, List<String> emailTo,
         EnumEmailerExceptionHandling exceptionHandling) {
      try {
         sendEmail(params, emailTo, exceptionHandling);
      } catch (Exception e) {
         // The fallback runs only when the first attempt used no secure mode, a non-default port
         // and a non-empty username. For example, NONE on a custom port with a username set is
         // retried, while the default port or an already secure mode rethrows the original
         // exception.
         if (params.getSecureMode() != SmtpSecureMode.NONE
               || params.getPort() == EmailParams.DEFAULT_SMTP_PORT
               || StringUtils.isEmpty(params.getUsername())) {
            throw e;
         }

         // The secure mode is written into the shared params object, so afterwards params holds
         // the last mode tried.
         try {
            // try starttls
            params.setSecureMode(SmtpSecureMode.START_TLS);
            sendEmail(params, emailTo, exceptionHandling);
         } catch (Exception ex) {
            // fall back to ssl
            params.setSecureMode(SmtpSecureMode.SSL);
            // If the SSL attempt fails, that exception propagates. The STARTTLS failure and the
            // first failure are both dropped.
            sendEmail(params, emailTo, exceptionHandling);
         }
      }
   }

   protected void sendEmail(
         EmailParams params, List<String> emailTo,
         EnumEmailerExceptionHandling exceptionHandling) {

      // Host and sender are checked before recipients, so a missing SMTP setup raises
      // EmailSettingsConfigurationException even when there is nobody to mail. Inside the
      // fallback, this exception can also trigger the STARTTLS and SSL retries.
      if (StringUtils.isBlank(params.getHostname())) {
         log.warn("Failed to send email because SMTP server is not configured.");
         throw new EmailSettingsConfigurationException();
      }

      if (StringUtils.isBlank(params.getEmailFrom())) {
         log.info("Failed to send email because no from email is configured.");
         throw new EmailSettingsConfigurationException();
      }

      // Having no recipients is not an error: the call logs and returns without contacting the
      // server.
      if (emailTo == null || emailTo.isEmpty()) {
         log.info("No addresses to send email");
         return;
      }

      // Any emailer failure is logged with its cause, then rethrown as EmailSendException carrying
      // only the recipient list. That exception is what lets the fallback retry.
      try {
         emailer.sendEmail(params, emailTo, exceptionHandling);
      } catch (Exception e) {
         log.error("Failed to send email.", e);
         throw new EmailSendException(emailTo.toString());
      }
   }

   /**
    * Local site name used in every subject and in the event and test bodies.
    */
   private String site() {
      return runtimeConfig.localSite();
   }
}
