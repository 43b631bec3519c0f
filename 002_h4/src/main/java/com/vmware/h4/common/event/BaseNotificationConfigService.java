/*
 * Keeps the provider's event notification settings in memory and persists them as flat key/value
 * properties through AppConfig. loadProviderConfig reads every key, fills in defaults, and builds
 * a complete ProviderNotificationConfig. updateProviderConfig validates a partial request,
 * encrypts the SMTP password, merges the request field by field over the current config,
 * reconfigures syslog through the logback service when syslog fields are given, and writes the
 * request's non-null values back. Loading and saving use the same constant keys, so the two must
 * stay in step. The current config lives in providerConfig, which updateProviderConfig reads and
 * replaces under the instance lock.
 */
package com.vmware.h4.common.event;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.api.event.ActivitySummarySettings;
import com.vmware.h4.common.api.event.EmailSettings;
import com.vmware.h4.common.api.event.EventDestination;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.api.event.ProviderNotificationConfig;
import com.vmware.h4.common.api.event.SmtpServerSettings;
import com.vmware.h4.common.event.jpa.EmailSettingsEntity;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.spring.config.AppConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses pass in the dependencies and the extEventsSupported flag. loadProviderConfig,
 * saveProviderConfig and both loadEventDestination overloads are final, so every subclass reads
 * and writes the same property layout.
 */
public abstract class BaseNotificationConfigService {
   /**
    * Values that this class writes under this key are the output of SecretKeeper.encrypt, because
    * updateProviderConfig encrypts before saving. loadProviderConfig returns the stored text
    * without decrypting it.
    */
   protected static final String EVENTS_VCD_SMTP_SERVER_PASSWORD =
         "events.vcd.smtp.password";
   protected static final String EVENTS_EMAIL_SMTP_SERVER_HOST =
         "events.email.smtp.host";
   protected static final String EVENTS_EMAIL_SMTP_SERVER_PORT =
         "events.email.smtp.port";
   protected static final String EVENTS_EMAIL_SMTP_SERVER_USE_AUTHENTICATION =
         "events.email.smtp.auth";
   protected static final String EVENTS_EMAIL_SMTP_SERVER_USERNAME =
         "events.email.smtp.username";
   protected static final String EVENTS_EMAIL_SMTP_SERVER_SECURE_MODE =
         "events.email.smtp.secureMode";
   protected static final String EVENTS_EMAIL_SMTP_SERVER_SSL_TRUST =
         "events.email.smtp.sslTrust";
   protected static final String EVENTS_EMAIL_FROM =
         "events.email.fromEmailAddress";
   protected static final String EVENTS_EMAIL_SUBJECT =
         "events.email.defaultSubjectPrefix";
   protected static final String EVENTS_EMAIL_TO =
         "events.email.alertEmailTo";
   /**
    * Destination suffixes are appended to a category prefix. For example, "events.system.mgmt." +
    * "syslog.enabled" gives events.system.mgmt.syslog.enabled. loadEventDestination and
    * appendEventDestinationConfigProperties build the same three keys for each category.
    */
   protected static final String DESTINATION_SYSLOG_EVENTS_ENABLED =
         "syslog.enabled";
   protected static final String DESTINATION_VCD_EVENTS_ENABLED =
         "vcdEvents.enabled";
   protected static final String DESTINATION_EMAIL_ENABLED =
         "email.enabled";
   protected static final String EVENTS_SYSTEM_MGMT_PREFIX =
         "events.system.mgmt.";
   protected static final String EVENTS_SYSTEM_MONITORING_PREFIX =
         "events.system.monitoring.";
   protected static final String EVENTS_CONN_POLL_INTERVAL_PROPERTY =
         "events.connectivity.poll.interval";
   protected static final String EVENTS_CONF_POLL_INTERVAL_PROPERTY =
         "events.config.poll.interval";
   protected static final String EVENTS_CERT_EXPIRY_TH_DAYS_PROPERTY =
         "events.cert.expiry.threshold.days";
   protected static final String EVENTS_POLICY_COMPLIANCE_POLL_INTERVAL_PROPERTY =
         "events.policyCompliance.poll.interval";
   protected static final String EVENTS_REPLICATION_MGMT_PREFIX =
         "events.replication.mgmt.";
   protected static final String EVENTS_REPLICATION_MONITORING_PREFIX =
         "events.replication.monitoring.";
   protected static final String EVENTS_REPLICATIONS_POLL_INTERVAL_PROPERTY =
         "events.replications.poll.interval";
   protected static final String EVENTS_RPO_VIOLATION_TH_PROPERTY =
         "events.rpo.violation.threshold";
   protected static final String EVENTS_RPO_VIOLATION_COUNT_TH_PROPERTY =
         "events.rpo.violation.count.threshold";
   protected static final String EVENTS_REPOSTING_INTERVAL_PROPERTY =
         "events.reposting.interval";
   protected static final String EVENTS_EXCLUDED_TYPES_PROPERTY =
         "events.excludedtypes";
   protected static final String EVENTS_SESSION_MGMT_PREFIX =
         "events.session.mgmt.";
   protected static final String EVENTS_SYSTEM_SUPPORT_PREFIX =
         "events.system.support.";
   protected static final String EVENTS_REPORTS_PREFIX =
         "events.reports.";
   protected static final String EVENTS_ACTIVITY_SUMMARY_SUBSCRIPTION_ENABLED =
         "events.activity.summary.subscription.enabled";
   protected static final String EVENTS_ACTIVITY_SUMMARY_RECEIVE_TIME_PROPERTY =
         "events.activity.summary.receive.time";
   /**
    * Placeholder that replaces SMTP settings EmailSettingsEntity counts as empty: host "", port
    * -1, no authentication, empty username and SSL trust, and secure mode NONE. Because it is
    * non-null, it wins the merge over the old settings, and saving it writes these blank values
    * over the stored SMTP server keys.
    */
   protected static final SmtpServerSettings EMPTY_SMTP_SERVER_SETTINGS_FOR_WRITE =
         new SmtpServerSettings("", -1, false, "", SmtpServerSettings.SmtpSecureMode.NONE, "");
   protected final BaseLogbackConfigService logbackConfigService;
   protected final AppConfig appConfig;
   protected final SecretKeeper secretKeeper;
   /**
    * Default for the vcdEvents.enabled flag of every category except session management, which
    * always defaults to false.
    */
   protected final boolean extEventsSupported;
   /**
    * The constructor leaves this null. updateProviderConfig reads its fields during the merge, so
    * it must hold a complete config, for example one from loadProviderConfig, before the first
    * update. This class reassigns it and never modifies it in place.
    */
   protected volatile ProviderNotificationConfig providerConfig;

   public BaseNotificationConfigService(BaseLogbackConfigService logbackConfigService,
         AppConfig appConfig, SecretKeeper secretKeeper, boolean extEventsSupported) {
      this.logbackConfigService = logbackConfigService;
      this.appConfig = appConfig;
      this.secretKeeper = secretKeeper;
      this.extEventsSupported = extEventsSupported;
   }

   /**
    * Synchronized with updateProviderConfig, so a caller waits out an update in progress and sees
    * either the old config or the config after the update's save.
    */
   public synchronized ProviderNotificationConfig getProviderConfig() {
      return this.providerConfig;
   }

   /**
    * Validation runs first, so a rejected request changes neither memory nor the store. The
    * password is encrypted before both the merge and the save, so plain text reaches neither. The
    * return value is the merged config, not the request.
    */
   public synchronized ProviderNotificationConfig updateProviderConfig(ProviderNotificationConfig config) {
      validateProviderConfig(config);
      // Swaps empty SMTP settings for the fixed placeholder, so saveProviderConfig writes a
      // defined blank value for every SMTP key instead of whatever the request held.
      // buildEmailSettings later drops the placeholder from the merged config if
      // EmailSettingsEntity counts it as empty.
      if (config.emailSettings != null && config.emailSettings.smtpServerSettings != null &&
            EmailSettingsEntity.isEmptySmtpServerSettings(config.emailSettings.smtpServerSettings)) {
         config = config.withEmailSettings(config.emailSettings.withSmtpServerSettings(EMPTY_SMTP_SERVER_SETTINGS_FOR_WRITE));
      }
      validateEmailSettings(config.emailSettings);
      // Encrypting before the merge means both providerConfig and the saved property carry the
      // encrypted password.
      config = encryptProviderEmailPassword(config, this.secretKeeper);

      // Non-null request values win; every other field keeps its current value.
      providerConfig = getEffectiveProviderConfig(providerConfig, config);

      // Syslog is reconfigured only when the request names an address or a port, and then always
      // with the merged pair. A request that gives only a port therefore reuses the current
      // address.
      if (config.syslogServerAddress != null || config.syslogServerPort != null) {
         logbackConfigService.setupSyslog(providerConfig.syslogServerAddress, providerConfig.syslogServerPort);
      }

      // Saves the encrypted request rather than the merged config. saveProviderConfig skips null
      // values, so fields absent from the request keep whatever the property store already holds.
      saveProviderConfig(config);
      return providerConfig;
   }

   /**
    * Replaces the email settings with the result of encryptEmailSettings, which passes null
    * settings and empty passwords through unchanged.
    */
   protected static ProviderNotificationConfig encryptProviderEmailPassword(ProviderNotificationConfig config, SecretKeeper secretKeeper) {
      return config.withEmailSettings(encryptEmailSettings(config.emailSettings, secretKeeper));
   }

   /**
    * Only the syslog address is checked. It must resolve through InetAddress.getByName, which may
    * do a DNS lookup. A null address resolves to the loopback address, so requests without one
    * pass. An unknown host becomes BadUserInput naming syslogServerAddress.
    */
   protected static void validateProviderConfig(ProviderNotificationConfig config) {
      try {
         InetAddress.getByName(config.syslogServerAddress);
      } catch (UnknownHostException e) {
         throw new BadUserInput("syslogServerAddress", config.syslogServerAddress);
      }
   }

   /**
    * Null settings, and SMTP settings that are null or counted empty, pass with no checks.
    * Otherwise the host must resolve, the port must be positive, a username and password must be
    * present when authentication is on, and a sender and at least one recipient are required. The
    * sender and recipients are checked only in that custom-server case.
    */
   protected static void validateEmailSettings(EmailSettings emailSettings) {
      if (emailSettings == null) {
         return;
      }
      if (emailSettings.smtpServerSettings != null &&
            !EmailSettingsEntity.isEmptySmtpServerSettings(emailSettings.smtpServerSettings)) {
         try {
            // This can block on DNS while updateProviderConfig holds the instance lock.
            InetAddress.getByName(emailSettings.smtpServerSettings.host);
         } catch (UnknownHostException e) {
            throw new BadUserInput("config.emailSettings.smtpServerSettings.host", emailSettings.smtpServerSettings.host);
         }

         // Example: port -1 is rejected and reported as "-1"; port 0 is reported as "0".
         if (emailSettings.smtpServerSettings.port <= 0) {
            throw new BadUserInput("config.emailSettings.smtpServerSettings.port", Integer.valueOf(emailSettings.smtpServerSettings.port).toString());
         }

         // Only null counts as missing here; an empty username or password passes.
         if (emailSettings.smtpServerSettings.isUseAuthentication && emailSettings.smtpServerSettings.username == null) {
            throw new BadUserInput("config.emailSettings.smtpServerSettings.username", null);
         }

         if (emailSettings.smtpServerSettings.isUseAuthentication && emailSettings.smtpServerPassword == null) {
            throw new BadUserInput("config.emailSettings.smtpServerPassword", null);
         }

         if (emailSettings.fromEmailAddress == null) {
            throw new BadUserInput("config.emailSettings.fromEmailAddress", emailSettings.fromEmailAddress);
         }

         // An empty list is rejected the same way as null. The individual entries are not checked.
         if (emailSettings.alertEmailTo == null || emailSettings.alertEmailTo.isEmpty()) {
            throw new BadUserInput("config.emailSettings.alertEmailTo", "");
         }
      }
   }

   /**
    * Encrypts only non-empty passwords. Null and "" pass through, so an empty password stays ""
    * and is stored as such.
    */
   protected static EmailSettings encryptEmailSettings(EmailSettings settings, SecretKeeper secretKeeper) {
      if (settings != null && !StringUtils.isEmpty(settings.smtpServerPassword)) {
         settings = settings.withSmtpServerPassword(secretKeeper.encrypt(settings.smtpServerPassword));
      }

      return settings;
   }

   /**
    * The old config must be non-null. Each int local unboxes the chosen value, so a field that is
    * null in both the request and the old config throws NullPointerException. Example: request
    * connectivityPollInterval null and old value 30 gives 30; a request value of 10 gives 10. The
    * syslog address and port stay boxed and may remain null. For excluded types, an empty request
    * set replaces the old set, while null keeps it.
    */
   protected static ProviderNotificationConfig getEffectiveProviderConfig(ProviderNotificationConfig oldConfig, ProviderNotificationConfig config) {
      String syslogServerAddress = ObjectUtil.firstNonNull(config.syslogServerAddress, oldConfig.syslogServerAddress);
      Integer syslogServerPort = ObjectUtil.firstNonNull(config.syslogServerPort, oldConfig.syslogServerPort);
      int connectivityPollInterval = ObjectUtil.firstNonNull(config.connectivityPollInterval, oldConfig.connectivityPollInterval);
      int configPollInterval = ObjectUtil.firstNonNull(config.configPollInterval, oldConfig.configPollInterval);
      int certExpiresDays = ObjectUtil.firstNonNull(config.certExpiryThresholdDays, oldConfig.certExpiryThresholdDays);
      int policyCompliancePollInterval = ObjectUtil.firstNonNull(config.policyCompliancePollInterval, oldConfig.policyCompliancePollInterval);
      int replicationsPollInterval = ObjectUtil.firstNonNull(config.replicationsPollInterval, oldConfig.replicationsPollInterval);
      int rpoViolationThreshold = ObjectUtil.firstNonNull(config.rpoViolationThreshold, oldConfig.rpoViolationThreshold);
      int rpoViolationCountThreshold = ObjectUtil.firstNonNull(config.rpoViolationCountThreshold, oldConfig.rpoViolationCountThreshold);
      int eventRepostingTime = ObjectUtil.firstNonNull(config.monitoringEventRepostingTime, oldConfig.monitoringEventRepostingTime);
      Set<EventType> excludedEventTypes = ObjectUtil.firstNonNull(config.excludedEventTypes, oldConfig.excludedEventTypes);

      return new ProviderNotificationConfig(
            syslogServerAddress, syslogServerPort, getEffectiveEmailSettings(oldConfig.emailSettings, config.emailSettings),
            getEffectiveDestination(oldConfig.systemManagementDestination, config.systemManagementDestination),
            getEffectiveDestination(oldConfig.systemMonitoringDestination, config.systemMonitoringDestination),
            connectivityPollInterval, configPollInterval, certExpiresDays, policyCompliancePollInterval,
            getEffectiveDestination(oldConfig.replicationManagementDestination, config.replicationManagementDestination),
            getEffectiveDestination(oldConfig.replicationMonitoringDestination, config.replicationMonitoringDestination),
            replicationsPollInterval, rpoViolationThreshold, rpoViolationCountThreshold, eventRepostingTime, excludedEventTypes,
            getEffectiveDestination(oldConfig.sessionManagementDestination, config.sessionManagementDestination),
            getEffectiveDestination(oldConfig.systemSupportDestination, config.systemSupportDestination),
            getEffectiveDestination(oldConfig.reportsDestination, config.reportsDestination),
            getEffectiveActivitySummarySettings(oldConfig.activitySummarySettings, config.activitySummarySettings)
      );
   }

   /**
    * A null request destination keeps the old one as is. Otherwise each flag falls back
    * separately, which needs a non-null old destination. Example: old (syslog true, vcdEvents
    * false, email true) with request (null, true, null) gives (true, true, true).
    */
   protected static EventDestination getEffectiveDestination(EventDestination oldDestination, EventDestination destination) {
      if (destination == null) {
         return oldDestination;
      }
      return new EventDestination(
            ObjectUtil.firstNonNull(destination.syslogEnabled, oldDestination.syslogEnabled),
            ObjectUtil.firstNonNull(destination.vcdEventsEnabled, oldDestination.vcdEventsEnabled),
            ObjectUtil.firstNonNull(destination.emailEnabled, oldDestination.emailEnabled)
      );
   }

   /**
    * Same rule for email settings: the old settings must be non-null whenever new ones are given.
    * The result is rebuilt through buildEmailSettings, so its derived flags come from the merged
    * password and SMTP settings, not from either input.
    */
   protected static EmailSettings getEffectiveEmailSettings(EmailSettings oldSettings, EmailSettings settings) {
      if (settings == null) {
         return oldSettings;
      }

      // A request without a password keeps the stored encrypted one. An empty-string password is
      // non-null and replaces it.
      String vcdSmtpServerPassword = ObjectUtil.firstNonNull(settings.smtpServerPassword, oldSettings.smtpServerPassword);
      SmtpServerSettings smtpServerSettings = ObjectUtil.firstNonNull(settings.smtpServerSettings, oldSettings.smtpServerSettings);
      String fromEmailAddress = ObjectUtil.firstNonNull(settings.fromEmailAddress, oldSettings.fromEmailAddress);
      String defaultSubjectPrefix = ObjectUtil.firstNonNull(settings.defaultSubjectPrefix, oldSettings.defaultSubjectPrefix);
      List<String> alertEmailTo = ObjectUtil.firstNonNull(settings.alertEmailTo, oldSettings.alertEmailTo);
      return buildEmailSettings(
            vcdSmtpServerPassword, smtpServerSettings, fromEmailAddress, defaultSubjectPrefix, alertEmailTo);
   }

   /**
    * A null request keeps the old settings. Otherwise the enabled flag and the send time each fall
    * back separately, and the old settings must then be non-null.
    */
   protected static ActivitySummarySettings getEffectiveActivitySummarySettings(ActivitySummarySettings oldSettings, ActivitySummarySettings newSettings) {
      if (newSettings == null) {
         return oldSettings;
      }
      return new ActivitySummarySettings(
            ObjectUtil.firstNonNull(newSettings.activitySummaryEnabled, oldSettings.activitySummaryEnabled),
            ObjectUtil.firstNonNull(newSettings.reportScheduleSendTime, oldSettings.reportScheduleSendTime)
      );
   }

   /**
    * Behaviour depends on the default's string form. If it is empty, the stored value is returned
    * as is, even an empty string, and only a missing key yields the default. If it is non-empty,
    * both a missing and an empty stored value fall back to it through ObjectUtil.firstNonEmpty.
    * Example: a port stored as "" yields "-1", so parseInt succeeds. defaultValue must be
    * non-null, since its toString is called.
    */
   private String loadProperty(String property, Object defaultValue) {
      if (StringUtils.isEmpty(defaultValue.toString())) {
         return ObjectUtil.firstNonNull(appConfig.getProperty(property), defaultValue).toString();
      } else {
         String value = ObjectUtil.firstNonNull(appConfig.getProperty(property), "").toString();
         return ObjectUtil.firstNonEmpty(value, defaultValue.toString());
      }
   }

   /**
    * Reloads the store before reading, so the result reflects its current contents. Numeric keys
    * go through Integer.parseInt and the secure mode through SmtpSecureMode.valueOf, so a stored
    * non-numeric value or unknown mode name throws instead of falling back. The syslog address and
    * port are not read: the result always holds null and -1.
    */
   protected final ProviderNotificationConfig loadProviderConfig() {
      appConfig.load();

      String smtpServerPassword = loadProperty(EVENTS_VCD_SMTP_SERVER_PASSWORD, "");

      String smtpServerHost = loadProperty(EVENTS_EMAIL_SMTP_SERVER_HOST, "");
      // -1 is also the port used by the write placeholder.
      int smtpServerPort = Integer.parseInt(loadProperty(EVENTS_EMAIL_SMTP_SERVER_PORT, "-1"));
      boolean  smtpServerUseAuthentication = Boolean.parseBoolean(loadProperty(EVENTS_EMAIL_SMTP_SERVER_USE_AUTHENTICATION, Boolean.FALSE));
      String smtpServerUsername = loadProperty(EVENTS_EMAIL_SMTP_SERVER_USERNAME, "");
      SmtpServerSettings.SmtpSecureMode smtpServerSecureMode =
            SmtpServerSettings.SmtpSecureMode.valueOf(
                  loadProperty(EVENTS_EMAIL_SMTP_SERVER_SECURE_MODE, SmtpServerSettings.SmtpSecureMode.NONE));
      String smtpServerSslTrust = loadProperty(EVENTS_EMAIL_SMTP_SERVER_SSL_TRUST, "");

      String fromEmailAddress = loadProperty(EVENTS_EMAIL_FROM, "");
      String defaultSubjectPrefix = loadProperty(EVENTS_EMAIL_SUBJECT, "");
      // Recipients are split on commas without trimming, so "a, b" gives "a" and " b". A missing
      // or empty key gives a null list rather than an empty one, and a parsed list is fixed-size.
      String alertEmailToStr = loadProperty(EVENTS_EMAIL_TO, "");
      List<String> alertEmailTo = null;
      if (!StringUtils.isEmpty(alertEmailToStr)) {
         alertEmailTo = Arrays.asList(alertEmailToStr.split(","));
      }

      EventDestination systemManagementEventDestination = loadEventDestination(EVENTS_SYSTEM_MGMT_PREFIX);

      EventDestination systemMonitoringEventDestination = loadEventDestination(EVENTS_SYSTEM_MONITORING_PREFIX);
      // Defaults apply when a key is missing or empty: 30, 1, 30 and 60 here, then 5, 30, 0 and
      // 86400 below.
      int eventsConnectivityPollInterval = Integer.parseInt(loadProperty(EVENTS_CONN_POLL_INTERVAL_PROPERTY, "30"));
      int eventsConfigPollInterval = Integer.parseInt(loadProperty(EVENTS_CONF_POLL_INTERVAL_PROPERTY, "1"));
      int eventsCertExpireDays = Integer.parseInt(loadProperty(EVENTS_CERT_EXPIRY_TH_DAYS_PROPERTY, "30"));
      int eventsPolicyCompliancePollInterval =
            Integer.parseInt(loadProperty(EVENTS_POLICY_COMPLIANCE_POLL_INTERVAL_PROPERTY, "60"));

      EventDestination replicationManagementEventDestination = loadEventDestination(EVENTS_REPLICATION_MGMT_PREFIX);

      EventDestination replicationMonitoringEventDestination = loadEventDestination(EVENTS_REPLICATION_MONITORING_PREFIX);
      int eventsReplicationsPollInterval
            = Integer.parseInt(loadProperty(EVENTS_REPLICATIONS_POLL_INTERVAL_PROPERTY, "5"));
      int eventsRpoViolationThreshold = Integer.parseInt(loadProperty(EVENTS_RPO_VIOLATION_TH_PROPERTY, "30"));
      int eventsRpoViolationCountThreshold = Integer.parseInt(loadProperty(EVENTS_RPO_VIOLATION_COUNT_TH_PROPERTY, "0"));
      int eventsRepostingInterval = Integer.parseInt(loadProperty(EVENTS_REPOSTING_INTERVAL_PROPERTY, "86400"));

      // Comma-separated list of EventType names to exclude
      Set<EventType> excludedEventTypesSet = parseExcludedEventTypes(loadProperty(EVENTS_EXCLUDED_TYPES_PROPERTY, ""));

      // Session management always defaults vcdEvents to false, regardless of extEventsSupported.
      EventDestination sessionManagementEventDestination = loadEventDestination(EVENTS_SESSION_MGMT_PREFIX, false);

      EventDestination systemSupportEventDestination = loadEventDestination(EVENTS_SYSTEM_SUPPORT_PREFIX);

      EventDestination reportsEventDestination = loadEventDestination(EVENTS_REPORTS_PREFIX);

      boolean eventsActivitySummarySubscriptionEnabled = Boolean.parseBoolean(loadProperty(EVENTS_ACTIVITY_SUMMARY_SUBSCRIPTION_ENABLED, Boolean.FALSE));
      // Parsed through ObjectUtil.parseLong, with 0L passed as the fallback.
      long eventsActivitySummaryReceiveTime = ObjectUtil.parseLong(loadProperty(EVENTS_ACTIVITY_SUMMARY_RECEIVE_TIME_PROPERTY, "0"), 0L);
      return new ProviderNotificationConfig(
            null, -1, buildEmailSettings(
            smtpServerPassword,
            buildSmtpServerSettings(
                  smtpServerHost, smtpServerPort, smtpServerUseAuthentication, smtpServerUsername,
                  smtpServerSecureMode, smtpServerSslTrust
            ), fromEmailAddress, defaultSubjectPrefix, alertEmailTo
      ), systemManagementEventDestination, systemMonitoringEventDestination,
            eventsConnectivityPollInterval, eventsConfigPollInterval, eventsCertExpireDays,
            eventsPolicyCompliancePollInterval,
            replicationManagementEventDestination, replicationMonitoringEventDestination,
            eventsReplicationsPollInterval, eventsRpoViolationThreshold, eventsRpoViolationCountThreshold,
            eventsRepostingInterval, excludedEventTypesSet, sessionManagementEventDestination,
            systemSupportEventDestination, reportsEventDestination,
            new ActivitySummarySettings(eventsActivitySummarySubscriptionEnabled, eventsActivitySummaryReceiveTime));
   }

   /**
    * Uses extEventsSupported as the vcdEvents default.
    */
   private final EventDestination loadEventDestination(String categoryPrefix) {
      return loadEventDestination(categoryPrefix, extEventsSupported);
   }

   /**
    * Syslog and email default to false. Boolean.parseBoolean treats any value other than "true"
    * (ignoring case) as false. Example: prefix "events.reports." reads
    * events.reports.syslog.enabled, events.reports.vcdEvents.enabled and
    * events.reports.email.enabled.
    */
   private final EventDestination loadEventDestination(String categoryPrefix, boolean defaultEnableVcdEvents) {
      boolean syslogEnabled = Boolean.parseBoolean(loadProperty(categoryPrefix + DESTINATION_SYSLOG_EVENTS_ENABLED, Boolean.FALSE));
      boolean vcdEventsEnabled = Boolean.parseBoolean(loadProperty(categoryPrefix + DESTINATION_VCD_EVENTS_ENABLED, defaultEnableVcdEvents));
      boolean emailEnabled = Boolean.parseBoolean(loadProperty(categoryPrefix + DESTINATION_EMAIL_ENABLED, Boolean.FALSE));
      return new EventDestination(syslogEnabled, vcdEventsEnabled, emailEnabled);
   }

   /**
    * The map is built before the store is loaded, so an exception while building it touches
    * nothing. Entries with null values are skipped, which leaves their stored values in place.
    * Other values are stringified with String.valueOf, so true becomes "true" and port 25 becomes
    * "25". Keys not in the map keep their stored values.
    */
   protected final void saveProviderConfig(ProviderNotificationConfig config) {
      Map<String, Object> propsToVals = buildProviderConfigProperties(config);
      appConfig.load();
      propsToVals.entrySet()
            .stream()
            .filter(e -> e.getValue() != null)
            .forEach(e -> appConfig.setProperty(e.getKey(), String.valueOf(e.getValue())));
      appConfig.save();
   }

   /**
    * Derived flags: password "x" gives true, while null or "" gives false. The authentication flag
    * is copied from the SMTP settings (false when there are none), and the next flag is true only
    * while non-empty custom settings remain.
    */
   protected static EmailSettings buildEmailSettings(String smtpServerPassword, SmtpServerSettings smtpServerSettings,
                                                     String fromEmailAddress, String defaultSubjectPrefix,
                                                     List<String> alertEmailTo) {
      if (smtpServerSettings != null && EmailSettingsEntity.isEmptySmtpServerSettings(smtpServerSettings)) {
         smtpServerSettings = null;
      }

      return new EmailSettings(smtpServerPassword, smtpServerPassword != null && !smtpServerPassword.isEmpty(),
            smtpServerSettings != null ? smtpServerSettings.isUseAuthentication : false,
            smtpServerSettings != null, smtpServerSettings,
            fromEmailAddress, defaultSubjectPrefix, alertEmailTo
      );
   }

   /**
    * Returns null when EmailSettingsEntity counts the host and port as empty, so no custom server
    * is reported.
    */
   protected static SmtpServerSettings buildSmtpServerSettings(String host, int port, boolean useAuthentication,
                                                               String username, SmtpServerSettings.SmtpSecureMode secureMode,
                                                               String sslTrust) {
      if (EmailSettingsEntity.isEmptySmtpServerSettings(host, port)) {
         return null;
      }

      return new SmtpServerSettings(host, port, useAuthentication, username, secureMode, sslTrust);
   }

   /**
    * Builds the map that saveProviderConfig writes, where a null value means "leave as stored".
    * Email keys are added only for non-null email settings, and each category's three keys only
    * for a non-null destination.
    */
   protected static Map<String, Object> buildProviderConfigProperties(ProviderNotificationConfig config) {
      final String excludedEventTypesString = encodeExcludedEventTypes(config.excludedEventTypes);

      Map<String, Object> propsToVals = new HashMap<>();

      if (config.emailSettings != null) {
         EmailSettings emailSettings = config.emailSettings;

         // Without custom SMTP server settings, only the VCD SMTP server password is written out.
         if (emailSettings.smtpServerPassword != null && emailSettings.smtpServerSettings == null) {
            propsToVals.put(EVENTS_VCD_SMTP_SERVER_PASSWORD, emailSettings.smtpServerPassword);
         }

         if (emailSettings.smtpServerSettings != null) {
            SmtpServerSettings smtpServerSettings = config.emailSettings.smtpServerSettings;
            // Username and password are stored only when authentication is used. For empty settings
            // a supplied password belongs to the default server and is stored as well.
            String username = smtpServerSettings.isUseAuthentication ? smtpServerSettings.username : "";
            String password = smtpServerSettings.isUseAuthentication ||
                  (EmailSettingsEntity.isEmptySmtpServerSettings(smtpServerSettings) && emailSettings.smtpServerPassword != null) ?
                  emailSettings.smtpServerPassword : "";

            // Written even when "", which overwrites any stored password. Switching authentication
            // off for a custom server therefore clears the stored password and username.
            propsToVals.put(EVENTS_VCD_SMTP_SERVER_PASSWORD, password);

            propsToVals.put(EVENTS_EMAIL_SMTP_SERVER_USERNAME, username);

            propsToVals.put(EVENTS_EMAIL_SMTP_SERVER_HOST, smtpServerSettings.host);
            propsToVals.put(EVENTS_EMAIL_SMTP_SERVER_PORT, smtpServerSettings.port);
            propsToVals.put(EVENTS_EMAIL_SMTP_SERVER_USE_AUTHENTICATION, smtpServerSettings.isUseAuthentication);
            // A null secure mode is saved as NONE, the same default loadProviderConfig applies.
            propsToVals.put(
                  EVENTS_EMAIL_SMTP_SERVER_SECURE_MODE,
                  (smtpServerSettings.smtpSecureMode != null ?
                        smtpServerSettings.smtpSecureMode.name() :
                        SmtpServerSettings.SmtpSecureMode.NONE.name()));
            // A null sslTrustStore is dropped on save, which leaves any stored value.
            propsToVals.put(EVENTS_EMAIL_SMTP_SERVER_SSL_TRUST, smtpServerSettings.sslTrustStore);
         }

         if (emailSettings.fromEmailAddress != null) {
            propsToVals.put(EVENTS_EMAIL_FROM, emailSettings.fromEmailAddress);
         }

         if (emailSettings.defaultSubjectPrefix != null) {
            propsToVals.put(EVENTS_EMAIL_SUBJECT, emailSettings.defaultSubjectPrefix);
         }

         if (emailSettings.alertEmailTo != null) {
            // Comma-joined, the inverse of the split in loadProviderConfig. An empty list writes
            // "", which loads back as a null list.
            propsToVals.put(EVENTS_EMAIL_TO, String.join(",", emailSettings.alertEmailTo));
         }
      }

      appendEventDestinationConfigProperties(propsToVals, config.systemManagementDestination, EVENTS_SYSTEM_MGMT_PREFIX);
      appendEventDestinationConfigProperties(propsToVals, config.systemMonitoringDestination, EVENTS_SYSTEM_MONITORING_PREFIX);
      propsToVals.put(EVENTS_CONN_POLL_INTERVAL_PROPERTY, config.connectivityPollInterval);
      propsToVals.put(EVENTS_CONF_POLL_INTERVAL_PROPERTY, config.configPollInterval);
      propsToVals.put(EVENTS_CERT_EXPIRY_TH_DAYS_PROPERTY, config.certExpiryThresholdDays);
      appendEventDestinationConfigProperties(propsToVals, config.replicationManagementDestination, EVENTS_REPLICATION_MGMT_PREFIX);
      appendEventDestinationConfigProperties(propsToVals, config.replicationMonitoringDestination, EVENTS_REPLICATION_MONITORING_PREFIX);
      propsToVals.put(EVENTS_REPLICATIONS_POLL_INTERVAL_PROPERTY, config.replicationsPollInterval);
      propsToVals.put(EVENTS_RPO_VIOLATION_TH_PROPERTY, config.rpoViolationThreshold);
      propsToVals.put(EVENTS_RPO_VIOLATION_COUNT_TH_PROPERTY, config.rpoViolationCountThreshold);
      propsToVals.put(EVENTS_REPOSTING_INTERVAL_PROPERTY, config.monitoringEventRepostingTime);
      // Null when the request has no excluded types, so the stored list is kept; an empty set
      // writes "" and clears it.
      propsToVals.put(EVENTS_EXCLUDED_TYPES_PROPERTY, excludedEventTypesString);
      propsToVals.put(EVENTS_POLICY_COMPLIANCE_POLL_INTERVAL_PROPERTY, config.policyCompliancePollInterval);
      appendEventDestinationConfigProperties(propsToVals, config.sessionManagementDestination, EVENTS_SESSION_MGMT_PREFIX);
      appendEventDestinationConfigProperties(propsToVals, config.systemSupportDestination, EVENTS_SYSTEM_SUPPORT_PREFIX);
      appendEventDestinationConfigProperties(propsToVals, config.reportsDestination, EVENTS_REPORTS_PREFIX);
      
      // The inner values may still be null and are then skipped on save.
      if (config.activitySummarySettings != null) {
         propsToVals.put(EVENTS_ACTIVITY_SUMMARY_SUBSCRIPTION_ENABLED, config.activitySummarySettings.activitySummaryEnabled);
         propsToVals.put(EVENTS_ACTIVITY_SUMMARY_RECEIVE_TIME_PROPERTY, config.activitySummarySettings.reportScheduleSendTime);
      }

      return propsToVals;
   }

   /**
    * Writes nothing for a null destination, so partial requests keep the stored flags. Individual
    * null flags are skipped on save.
    */
   protected static void appendEventDestinationConfigProperties(Map<String, Object> propsToVals, EventDestination eventDestination, String categoryPrefix) {
      if (eventDestination != null) {
         propsToVals.put(categoryPrefix + DESTINATION_SYSLOG_EVENTS_ENABLED, eventDestination.syslogEnabled);
         propsToVals.put(categoryPrefix + DESTINATION_VCD_EVENTS_ENABLED, eventDestination.vcdEventsEnabled);
         propsToVals.put(categoryPrefix + DESTINATION_EMAIL_ENABLED, eventDestination.emailEnabled);
      }
   }

   /**
    * Blank input gives a shared empty set. Otherwise entries are split on commas, blank entries
    * are skipped, and the rest go to EventType.valueOf without trimming, so an entry with
    * surrounding spaces or an unknown name throws IllegalArgumentException. Duplicates collapse,
    * and the result is unmodifiable.
    */
   protected static Set<EventType> parseExcludedEventTypes(String excludedEventTypes) {
      Set<EventType> excludedEventTypesSet = Collections.emptySet();
      if (org.apache.commons.lang.StringUtils.isNotBlank(excludedEventTypes)) {
         excludedEventTypesSet = Collections.unmodifiableSet(Arrays.stream(excludedEventTypes.split(","))
               .filter(org.apache.commons.lang.StringUtils::isNotBlank)
               .map(EventType::valueOf)
               .collect(Collectors.toSet()));
      }
      return excludedEventTypesSet;
   }


   /**
    * Joins each type's String.valueOf with commas, in the set's iteration order. Null yields null,
    * so saveProviderConfig skips the key; an empty set yields "".
    */
   protected static String encodeExcludedEventTypes(Set<EventType> excludedEventTypes) {
      String excludedEventTypesString = (excludedEventTypes != null) ?
            excludedEventTypes.stream()
                  .map(String::valueOf)
                  .collect(Collectors.joining(",")) :
            null;
      return excludedEventTypesString;
   }
}
