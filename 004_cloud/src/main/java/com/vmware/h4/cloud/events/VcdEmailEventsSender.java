/*
 * Sends event alerts, test messages and HTML reports by email for an org. It uses the SMTP
 * settings in the H4 notification config when they are present, and otherwise the effective VCD
 * settings read through VcdEmailSettingsService. Each public method builds EmailParams from
 * whichever source applies. A per-kind method then sets timeouts, subject and body, and every kind
 * goes through sendEmailWithModeFallback and the four-argument sendEmail to EmailService. Stored
 * SMTP passwords are decrypted with SecretKeeper, and for VCD settings they are filled in from the
 * H4 provider or org config. Event and report failures are logged and swallowed, while test
 * failures reach the caller.
 */
package com.vmware.h4.cloud.events;

import com.vmware.h4.cloud.api.exceptions.OrgEmailSettingsConfigurationException;
import com.vmware.h4.cloud.api.exceptions.OrgSendEmailException;
import com.vmware.h4.cloud.config.RuntimeConfig;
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
import com.vmware.util.CertUtil;
import com.vmware.vcloud.api.rest.schema_v1_5.OrgEmailSettingsType;
import com.vmware.vcloud.api.rest.schema_v1_5.SmtpServerSettingsType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class VcdEmailEventsSender implements EventsSender {
   private static final Logger log = LoggerFactory.getLogger(VcdEmailEventsSender.class);

   @Autowired protected EmailService emailer;
   @Autowired protected VcdEmailSettingsService vcdEmailSettingsService;
   @Autowired protected NotificationConfigService notificationConfigService;
   @Autowired protected SecretKeeper secretKeeper;
   @Autowired protected RuntimeConfig runtimeConfig;
   
   /**
    * Timeouts in milliseconds for event and report mail; the defaults are 10000 and 45000 when the
    * properties are unset.
    */
   @Value("${email.smtp.connectionTimeout:10000}") protected int connectionTimeoutMs;
   @Value("${email.smtp.timeout:45000}") protected int timeoutMs;
   /**
    * Test mail uses shorter defaults of 5000 and 15000 ms, so a test against an unreachable server
    * gives up sooner than a real send.
    */
   @Value("${email.smtp.test.connectionTimeout:5000}") protected int testConnectionTimeoutMs;
   @Value("${email.smtp.test.timeout:15000}") protected int testTimeoutMs;

   
   /**
    * Only the send step is inside the try, so delivery and configuration errors are logged and
    * never reach the caller, while errors from reading or decrypting settings before it do
    * propagate.
    */
   @Override
   public void postEvents(String org, EventCategory category, List<Event> events) {
      EmailSettings emailSettings = getOrgEmailSettings(org);
      
      EmailParams params;
      List<String> emailTo;
      String defaultSubjectPrefix;
      
      // Non-null smtpServerSettings in the H4 config take precedence; VCD settings are read,
      // through the cache, only when they are null.
      if ( emailSettings.smtpServerSettings != null ) {
         params = EmailBuilder.toEmailParams(emailSettings);
         
         emailTo = emailSettings.alertEmailTo;
         defaultSubjectPrefix = emailSettings.defaultSubjectPrefix;
      }
      else {
         OrgEmailSettingsType vcdEmailSettings = getOrgVcdEmailSettings(org);
         params = toEmailParams(vcdEmailSettings);
         
         emailTo = vcdEmailSettings.getAlertEmailTo();
         defaultSubjectPrefix = vcdEmailSettings.getDefaultSubjectPrefix();
      }
      
      try {
         sendEmail(params, emailTo, defaultSubjectPrefix, category, org, events);
      }
      catch (Exception e) {
         log.error("Failed to send email for events.", e);
      }
   }
   
   /**
    * Unlike postEvents and reportEmail, this sends to the single address in testSpec rather than
    * the alert list, and it has no catch. Send failures, for example
    * OrgEmailSettingsConfigurationException or OrgSendEmailException, therefore reach the caller.
    */
   public void testEmail(String org, EmailTestSpec testSpec) {
      EmailSettings emailSettings = getOrgEmailSettings(org);
      
      EmailParams params;
      String defaultSubjectPrefix;
      
      if ( emailSettings.smtpServerSettings != null ) {
         params = EmailBuilder.toEmailParams(emailSettings);
         defaultSubjectPrefix = emailSettings.defaultSubjectPrefix;
      }
      else {
         OrgEmailSettingsType vcdEmailSettings = getOrgVcdEmailSettings(org);
         params = toEmailParams(vcdEmailSettings);
         defaultSubjectPrefix = vcdEmailSettings.getDefaultSubjectPrefix();
      }
      
      sendTestEmail(params, defaultSubjectPrefix, org, testSpec);
   }   
   
   /**
    * Uses the same settings selection as postEvents, but the body is caller-supplied HTML sent to
    * the alert recipients, and send failures are logged rather than thrown.
    */
   public void reportEmail(String org, String reportSubject, String htmlReport) {
      EmailSettings emailSettings = getOrgEmailSettings(org);
      
      EmailParams params;
      List<String> emailTo;
      String defaultSubjectPrefix;
      
      if ( emailSettings.smtpServerSettings != null ) {
         params = EmailBuilder.toEmailParams(emailSettings);
         
         emailTo = emailSettings.alertEmailTo;
         defaultSubjectPrefix = emailSettings.defaultSubjectPrefix;
      }
      else {
         OrgEmailSettingsType vcdEmailSettings = getOrgVcdEmailSettings(org);
         params = toEmailParams(vcdEmailSettings);
         
         emailTo = vcdEmailSettings.getAlertEmailTo();
         defaultSubjectPrefix = vcdEmailSettings.getDefaultSubjectPrefix();
      }
      
      try {
         sendReportEmail(params, defaultSubjectPrefix, org, emailTo, reportSubject, htmlReport);
      }
      catch (Exception e) {
         log.error("Failed to send email for report.", e);
      }
   }
   
   /**
    * Get org (tenant) or provider EmailSettings from the H4 config, with the SMTP password decrypted.
    * 
    * @param org Org name
    * @return Email settings with the SMTP parameters, recipients, subject prefix, etc for that org.
    */
   protected EmailSettings getOrgEmailSettings(String org) {
      EmailSettings emailSettings;
      
      // The literal org name "System" selects the provider config; any other name is looked up as
      // a tenant org.
      if ("System".equals(org)) {
         emailSettings = notificationConfigService.getProviderConfig().emailSettings;
      }
      else {
         emailSettings = notificationConfigService.getOrgConfig(org).emailSettings;      
      }

      // Decrypt password
      if ( !StringUtils.isEmpty(emailSettings.smtpServerPassword) ) {         
         // Passwords are stored encrypted. The result of withSmtpServerPassword replaces the local
         // reference so callers receive the decrypted value, and an empty stored password is left
         // as it is.
         emailSettings = emailSettings.withSmtpServerPassword(secretKeeper.decrypt(emailSettings.smtpServerPassword));
      }
            
      return emailSettings;      
   }   
   /**
    * Reads the cached effective VCD settings for the org. When they require authentication, the
    * SMTP password is filled in from the H4 config, because toOrgEmailSettings never copies the
    * provider password from VCD.
    */
   protected OrgEmailSettingsType getOrgVcdEmailSettings(String org) {
      OrgEmailSettingsType vcdOrgEmailSettings = vcdEmailSettingsService.getEffectiveEmailSettingsCached(org);
      
      if (vcdOrgEmailSettings.getSmtpServerSettings().isIsUseAuthentication()) {
         // Returning protected VCD org config, should take password from the H4 config
         String vcdSmtpServerPassword = null;
         
         // isDefaultSmtpServer stays true after resolveOrgEmailSettings swaps in the system SMTP
         // settings, so it still marks a tenant that sends through the provider server and
         // therefore needs the provider password.
         if ("System".equals(org) || vcdOrgEmailSettings.isIsDefaultSmtpServer()) {
            // Provider SMTP server is used, take the password from the provider config
            EmailSettings providerEmailSettings = notificationConfigService.getProviderConfig().emailSettings;
            if ( !StringUtils.isEmpty(providerEmailSettings.smtpServerPassword) ) {
               vcdSmtpServerPassword = secretKeeper.decrypt(providerEmailSettings.smtpServerPassword);
            }
         }
         else {
            // Organization uses its own SMTP server, take the password from its H4 config
            EmailSettings orgEmailSettings = notificationConfigService.getOrgConfig(org).emailSettings;
            
            if ( !StringUtils.isEmpty(orgEmailSettings.smtpServerPassword) ) {
               vcdSmtpServerPassword = secretKeeper.decrypt(orgEmailSettings.smtpServerPassword);
            }
         }
         
         SmtpServerSettingsType smtpSettings = vcdOrgEmailSettings.getSmtpServerSettings();
         // If the matching H4 config has no stored password, null is set, which replaces any
         // password already on these settings.
         smtpSettings.setPassword(vcdSmtpServerPassword);
         vcdOrgEmailSettings.setSmtpServerSettings(smtpSettings);
      }
      
      return vcdOrgEmailSettings;
   }
   
   
   /**
    * Overwrites the timeouts, subject and body on the given params. The subject is built from the
    * prefix, local site, category, org and events, and the body is plain text. The params are then
    * handed to the fallback sender.
    */
   protected void sendEmail(
         EmailParams params, List<String> emailTo, String defaultSubjectPrefix,
         EventCategory category, String org, List<Event> events
         ) throws Exception {
      params.setConnectionTimeoutMs(connectionTimeoutMs);
      params.setTimeoutMs(timeoutMs);
      
      params.setSubjectText(
            EmailBuilder.createEmailSubject(defaultSubjectPrefix, site(), category, org, events));               
      params.setBodyText(
            EmailBuilder.createEmailBody(site(), category, org, events));
      params.setTextBody(true);
      
      sendEmailWithModeFallback(params, org, emailTo, EnumEmailerExceptionHandling.IgnoreOnlyAddressExceptions);
   }   

   protected void sendTestEmail(EmailParams params, String defaultSubjectPrefix, String org, EmailTestSpec testSpec) {
      params.setConnectionTimeoutMs(testConnectionTimeoutMs);
      params.setTimeoutMs(testTimeoutMs);
      
      // The test goes to exactly one address taken from testSpec, whatever alert recipients are
      // configured.
      List<String> emailTo = Arrays.asList(testSpec.toEmailAddress);
      params.setSubjectText(EmailBuilder.createTestEmailSubject(defaultSubjectPrefix, site(), org));
      params.setBodyText(EmailBuilder.createTestEmailBody(site(), org));
      params.setTextBody(true);
      
      sendEmailWithModeFallback(params, org, emailTo, EnumEmailerExceptionHandling.ThrowAllExceptions);
   }
   
   protected void sendReportEmail(EmailParams params, String defaultSubjectPrefix, String org, List<String> emailTo, String reportSubject, String htmlReport) {
      params.setConnectionTimeoutMs(connectionTimeoutMs);
      params.setTimeoutMs(timeoutMs);
      
      params.setSubjectText(
            EmailBuilder.createReportEmailSubject(defaultSubjectPrefix, site(), org, reportSubject));               
      // The caller's report is used unchanged as the body, and setTextBody(false) marks it as not
      // plain text, unlike event and test mail.
      params.setBodyText(htmlReport);
      params.setTextBody(false);
      
      sendEmailWithModeFallback(params, org, emailTo, EnumEmailerExceptionHandling.IgnoreOnlyAddressExceptions);
   }

   
   /**
    * For example, with secure mode NONE, a port other than EmailParams.DEFAULT_SMTP_PORT and
    * username "u", a failed first send leads to a START_TLS retry and then an SSL retry, and only
    * the SSL failure propagates. Any other combination rethrows the first exception. params is
    * changed in place, so after a retry it keeps the last mode tried.
    */
   protected void sendEmailWithModeFallback(EmailParams params, String org, List<String> emailTo, 
         EnumEmailerExceptionHandling exceptionHandling) {
      try {
         // Send email with the configured secure mode
         sendEmail(params, org, emailTo, exceptionHandling);
      }
      catch( Exception e ) {
         // Fall back to other secure modes only for unsecured, authenticated connections on a non-default port
         if (params.getSecureMode() != SmtpSecureMode.NONE || 
             params.getPort() == EmailParams.DEFAULT_SMTP_PORT ||
             StringUtils.isEmpty(params.getUsername())) {
            throw e;
         }
         
         // Retry with STARTTLS first, then with SSL
         try {
            params.setSecureMode(SmtpSecureMode.START_TLS);
            sendEmail(params, org, emailTo, exceptionHandling);
         }
         catch( Exception ex ) {
            params.setSecureMode(SmtpSecureMode.SSL);   
            sendEmail(params, org, emailTo, exceptionHandling);
         }
      }
   }
   
   protected void sendEmail(EmailParams params, String org, List<String> emailTo, 
         EnumEmailerExceptionHandling exceptionHandling) {
      // A blank hostname fails before any connection attempt. Inside the fallback a qualifying
      // config still gets both retries, and each one fails the same way.
      if ( StringUtils.isBlank(params.getHostname()) ) {
         log.warn("Failed to send email because SMTP server is not configured.");
         throw new OrgEmailSettingsConfigurationException(org);
      }
      
      // An empty recipient list returns without sending or throwing, so no secure-mode retry
      // happens. This happens, for example, when alerts go to all admins and none of them has an
      // email address.
      if ( emailTo.isEmpty() ) { 
         log.info("No addresses to send email");
         return;
      };
      
      try {
         emailer.sendEmail(params, emailTo, exceptionHandling);
      }
      catch (Exception e) {
         log.error("Failed to send email.", e);
         // The cause is only logged, not attached; the thrown exception carries just the org and
         // the recipient list.
         throw new OrgSendEmailException(org, emailTo.toString());
      }
   }   
   
   /**
    * Maps VCD org SMTP settings onto new EmailParams. The secure mode is matched by enum name, so
    * a VCD mode named SSL becomes SmtpSecureMode.SSL, while a name that SmtpSecureMode lacks makes
    * valueOf throw IllegalArgumentException.
    */
   protected static EmailParams toEmailParams(OrgEmailSettingsType emailSettings) {
      EmailParams params = new EmailParams();
      params.setHostname(emailSettings.getSmtpServerSettings().getHost());
      params.setPort(emailSettings.getSmtpServerSettings().getPort());

      // Secure mode handling.
      if (emailSettings.getSmtpServerSettings().getSmtpSecureMode() != null) {
         params.setSecureMode(SmtpSecureMode.valueOf(emailSettings.getSmtpServerSettings()
               .getSmtpSecureMode().name()));
      }
      // When no mode was set, NONE is used, which makes the config eligible for the secure-mode
      // retries in sendEmailWithModeFallback, given a non-default port and a username.
      if (params.getSecureMode() == null) {
         log.debug("No smtp secure mode set, hence setting 'None'");
         params.setSecureMode(SmtpSecureMode.NONE);
      }

      if (!StringUtils.isEmpty(emailSettings.getSmtpServerSettings()
            .getSslTrustStore())) {
         params.setSslTrustStore(CertUtil.create(emailSettings
               .getSmtpServerSettings().getSslTrustStore()));
      }
      // Credentials are copied only when authentication is on. Otherwise no username is set, which
      // rules out the secure-mode fallback whenever that leaves it empty.
      if (emailSettings.getSmtpServerSettings().isIsUseAuthentication()) {
         params.setUsername(emailSettings.getSmtpServerSettings().getUsername());
         params.setPassword(emailSettings.getSmtpServerSettings().getPassword());
      }

      params.setEmailFrom(emailSettings.getFromEmailAddress());
      return params;
   }

   
   /**
    * Name of the local site, used in every subject and in the event and test bodies.
    */
   private String site() {
      return runtimeConfig.localSite();
   }
}
