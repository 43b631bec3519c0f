/*
 * Reads, updates and tests the provider's notification configuration, and each endpoint refuses to
 * run unless the runtime config reports V2V. Reads and updates pass the stored config through
 * sanitize, so the SMTP password is not returned. An update stores the new values, reschedules the
 * monitoring pollers when any poll or reposting interval was sent, and then reschedules or cancels
 * the activity summary report. It posts an update event whether it succeeds or fails. Email
 * testing is handed to a job whose task is returned at once.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.common.api.event.ActivitySummarySettings;
import com.vmware.h4.common.api.event.EmailTestSpec;
import com.vmware.h4.common.api.event.ProviderNotificationConfig;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.h4.manager.event.MonitoringEventsService;
import com.vmware.h4.manager.event.NotificationConfigService;
import com.vmware.h4.manager.services.ActivitySummaryReportService;
import com.vmware.task.rest.model.ApiTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Notification configuration.
 */
@RestController
public class NotificationConfigController  {
  @Autowired
  protected RuntimeConfig runtimeConfig;

  @Autowired
  protected JobFactory jobFactory;

  @Autowired
  protected NotificationConfigService notificationService;

  @Autowired
  protected MonitoringEventsService monitoringEventsService;

  @Autowired
  protected ActivitySummaryReportService activitySummaryReportService;

  @Autowired
  protected ManagementEventsService eventsService;

  /**
   * Get notification provider config.
   *
   * @return provider config
   */
  @RequestMappingVer46Plus(method = RequestMethod.GET,
      value = "/config/notifications/provider")
  public ProviderNotificationConfig getProviderConfig() {
    // Throws UnsupportedOperationException before the service is touched when the runtime is not
    // V2V.
    checkV2V();
    ProviderNotificationConfig providerConfig = notificationService.getProviderConfig();
    return sanitize(providerConfig);
  }

  /**
   * Update notification provider config. Returns the new config.
   *
   * @param config provider config
   * @return updated provider config
   */
  @RequestMappingVer46Plus(method = RequestMethod.PATCH,
      value = "/config/notifications/provider")
  public ProviderNotificationConfig updateProviderConfig(
  @Validated @RequestBody ProviderNotificationConfig config) {
    checkV2V();
    try {
      ProviderNotificationConfig providerConfig = notificationService.updateProviderConfig(config);
      // A PATCH that sets none of these four fields leaves the monitoring pollers on their current
      // schedule.
      if (config.connectivityPollInterval != null
          || config.configPollInterval != null
          || config.replicationsPollInterval != null
          || config.monitoringEventRepostingTime != null) {
        monitoringEventsService.reschedulePollers();
      }
      // Reads the settings from the request rather than the stored result, so a request without
      // activitySummarySettings leaves the report schedule as it was.
      rescheduleActivitySummary(config.activitySummarySettings);
      // The password is cleared before the success event is built, so the event carries the
      // sanitized config.
      ProviderNotificationConfig result = sanitize(providerConfig);
      // The event is passed as a lambda, so it is built only when postEvent calls it.
      eventsService.postEvent(
        () -> eventsService.buildUpdateProviderNotificationConfigEvent(result, null));
      return result;
    } catch (Exception e) {
      // A failure in polling or summary rescheduling also lands here, so the stored config may
      // already be updated when this failure event is posted with the request config and the
      // exception.
      eventsService.postEvent(
        () -> eventsService.buildUpdateProviderNotificationConfigEvent(config, e));
      // Rethrows the original exception unchanged once the failure event is posted.
      throw e;
    }
  }

  /**
   * Test new provider config email settings.
   *
   * @param spec test spec
   * @return a task to track the operation
   */
  @RequestMappingVer46Plus(method = RequestMethod.POST,
      value = "/config/notifications/provider/test-email")
  @ResponseStatus(HttpStatus.ACCEPTED)
  public ApiTask<Void> testProviderEmailSettings(
      @Validated @RequestBody EmailTestSpec spec) {
    checkV2V();
    // Starts the test as a job and returns its task at once, with 202 Accepted.
    return jobFactory.testNotificationConfigEmailSettingsJob(spec);
  }

  // ------------------------------------------------------------------

  protected static ProviderNotificationConfig sanitize(ProviderNotificationConfig config) {
    // Sets the SMTP server password to null through withSmtpServerPassword and withEmailSettings;
    // a config without emailSettings throws NullPointerException here.
    return config.withEmailSettings(
        config.emailSettings.withSmtpServerPassword(null));
  }

  private void checkV2V() {
    // Called first in every endpoint, so the whole controller is unavailable unless V2V is set.
    if (!runtimeConfig.isV2V()) {
      throw new UnsupportedOperationException();
    }
  }

  private void rescheduleActivitySummary(
          ActivitySummarySettings activitySummarySettings) {
    // Null settings mean no change. Otherwise the enabled flag chooses between rescheduling at
    // reportScheduleSendTime and cancelling the subscription.
    if (activitySummarySettings != null) {
      if (activitySummarySettings.activitySummaryEnabled) {
        activitySummaryReportService
          .rescheduleReportPoller(activitySummarySettings.reportScheduleSendTime);
      } else {
        activitySummaryReportService.cancelActivitySummarySubscription();
      }
    }
  }
}
