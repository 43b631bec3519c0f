/*
 * Serves REST endpoints that read and patch the provider-wide and per-organization notification
 * settings, and that start test-email jobs. Each read or update result goes through a sanitize
 * overload before it is returned or put in an event. That overload clears the SMTP password and
 * sets two flags: whether authentication is needed and whether an SMTP server is configured. The
 * flags come from the submitted SMTP settings when present, otherwise from the effective email
 * settings for that org, or for "System" at provider level. Updates also reschedule or cancel the
 * activity summary report and post a management event on both success and failure.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.api.exceptions.OrgNotFoundException;
import com.vmware.h4.cloud.api.exceptions.OrgNotificationConfigurationPolicyViolationException;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.event.OrgNotificationConfig;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.events.MonitoringEventsService;
import com.vmware.h4.cloud.events.NotificationConfigService;
import com.vmware.h4.cloud.events.VcdEmailSettingsService;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.PolicyService;
import com.vmware.h4.cloud.service.report.ActivitySummaryReportService;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.event.ActivitySummarySettings;
import com.vmware.h4.common.api.event.EmailSettings;
import com.vmware.h4.common.api.event.EmailTestSpec;
import com.vmware.h4.common.api.event.ProviderNotificationConfig;
import com.vmware.ph.common.StringUtil;
import com.vmware.vcloud.api.rest.schema_v1_5.OrgEmailSettingsType;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class NotificationConfigController extends ControllerBase {
	@Autowired
	protected NotificationConfigService notificationService;
	@Autowired
	protected VcdEmailSettingsService vcdEmailSettingsService;
	@Autowired
	protected C4SecurityHolder securityHolder;
	@Autowired
	protected JobFactory jobFactory;
	@Autowired
	protected PolicyService policyService;
	@Autowired
	protected MonitoringEventsService monitoringEventsService;
	@Autowired
	protected ActivitySummaryReportService activitySummaryReportService;
	@Autowired
	protected ManagementEventsService eventsService;

	@H4RequestMapping(method = RequestMethod.GET, value = "/config/notifications/provider")
	public ProviderNotificationConfig getProviderConfig() {
		ProviderNotificationConfig providerConfig = notificationService.getProviderConfig();
		// The stored config is never returned as is, so the SMTP password does not reach the
		// caller.
		return sanitize(providerConfig);
	}

	@H4RequestMapping(method = RequestMethod.PATCH, value = "/config/notifications/provider")
	public ProviderNotificationConfig updateProviderConfig(@Validated @RequestBody ProviderNotificationConfig config) {
		try {
			ProviderNotificationConfig providerConfig = notificationService.updateProviderConfig(config);
			// Pollers are rescheduled only when the request itself carries at least one of these
			// four interval fields. A patch that changes only email settings leaves them on their
			// current schedule.
			if (config.connectivityPollInterval != null || config.configPollInterval != null || config.replicationsPollInterval != null || config.monitoringEventRepostingTime != null) {
				monitoringEventsService.reschedulePollers();
			}
			// Optional.empty selects the provider-level report schedule. Here the stored config is
			// written first and the schedule adjusted after; the org update below does the
			// reverse.
			rescheduleActivitySummary(config.activitySummarySettings, Optional.empty());
			ProviderNotificationConfig result = sanitize(providerConfig);
			// The success event carries the sanitized result, while the failure branch reports the
			// request as submitted together with the exception, which is then rethrown to the
			// client.
			eventsService.postEvent(() -> eventsService.buildUpdateProviderNotificationConfigEvent(result, null));
			return result;
		} catch (Exception e) {
			eventsService.postEvent(() -> eventsService.buildUpdateProviderNotificationConfigEvent(config, e));
			throw e;
		}
	}

	@H4RequestMapping(method = RequestMethod.POST, value = "/config/notifications/provider/test-email")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<Void> testProviderEmailSettings(@Validated @RequestBody EmailTestSpec spec) {
		// "System" is the same org name the provider sanitize path uses to fetch effective email
		// settings. A task is returned at once, hence the 202 status.
		return jobFactory.testNotificationConfigEmailSettingsJob("System", spec);
	}
	
	@H4RequestMapping(method = RequestMethod.GET, value = "/config/notifications/orgs/{org}")
	public OrgNotificationConfig getOrgConfig(@PathVariable String org) {
		// Admins may read any org; other users only their own, compared case-insensitively. A
		// mismatch is reported as not found.
		if (!securityHolder.isAdmin()) {
			String userOrg = securityHolder.getUserOrg();
			if (!userOrg.equalsIgnoreCase(org)) {
				throw new OrgNotFoundException(org);
			}
		}
		OrgNotificationConfig config = notificationService.getOrgConfig(org);
		return sanitize(config);
	}
	
	@H4RequestMapping(method = RequestMethod.PATCH, value = "/config/notifications/orgs/{org}")
	public OrgNotificationConfig updateOrgConfig(@PathVariable String org, @Validated @RequestBody OrgNotificationConfig config) {
		try {
			if (!securityHolder.isAdmin()) {
				String userOrg = securityHolder.getUserOrg();
				if (!userOrg.equalsIgnoreCase(org)) {
					throw new OrgNotFoundException(org);
				}
				ReplicationPolicyInfo policy = policyService.getAssignedPolicy(userOrg);
				// Under a policy that disallows notification configuration, a non-admin may still
				// send a request that only sets the SMTP password, as defined by isPasswordChange.
				if (!policy.allowNotificationConfiguration && !isPasswordChange(config)) {
					throw new OrgNotificationConfigurationPolicyViolationException(runtimeConfig.localSite(), policy.displayName, policy.id);
				}
			}
			// The path org, not one from the body, scopes the report schedule.
			rescheduleActivitySummary(config.activitySummarySettings, Optional.of(org));
			// withOrg(org) makes the path variable decide which org is written, whatever org the
			// body names.
			OrgNotificationConfig updatedConfig = notificationService.updateOrgConfig(config.withOrg(org));
			OrgNotificationConfig result = sanitize(updatedConfig);
			eventsService.postEvent(() -> eventsService.buildUpdateOrgNotificationConfigEvent(org, result, null));
			return result;
		} catch (Exception e) {
			eventsService.postEvent(() -> eventsService.buildUpdateOrgNotificationConfigEvent(org, config, e));
			throw e;
		}
	}

	@H4RequestMapping(method = RequestMethod.POST, value = "/config/notifications/orgs/{org}/test-email")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public C4ApiTask<Void> testOrgEmailSettings(@PathVariable String org, @Validated @RequestBody EmailTestSpec spec) {
		if (!securityHolder.isAdmin()) {
			String userOrg = securityHolder.getUserOrg();
			if (!userOrg.equalsIgnoreCase(org)) {
				throw new OrgNotFoundException(org);
			}
		}
		return jobFactory.testNotificationConfigEmailSettingsJob(org, spec);
	}
	
	protected ProviderNotificationConfig sanitize(ProviderNotificationConfig config) {
		boolean isAuthnRequired;
		boolean isSmtpServerConfigured;
		// Stored SMTP settings count as a configured server, and their own authentication flag is
		// used. Only without them is the effective email settings service asked.
		if (config.emailSettings.smtpServerSettings != null) {
			isAuthnRequired = config.emailSettings.smtpServerSettings.isUseAuthentication;
			isSmtpServerConfigured = true;
		} else {
			OrgEmailSettingsType vcdEmailSettings = vcdEmailSettingsService.getEffectiveEmailSettings("System");
			isAuthnRequired = isAuthnRequired("System", vcdEmailSettings);
			isSmtpServerConfigured = isSmtpServerConfigured(vcdEmailSettings);
		}
		return config.withEmailSettings(buildEmailSettingsForRead(config.emailSettings, isAuthnRequired, isSmtpServerConfigured));
	}
	
	protected OrgNotificationConfig sanitize(OrgNotificationConfig config) {
		boolean isAuthnRequired;
		boolean isSmtpServerConfigured;
		if (config.emailSettings.smtpServerSettings != null) {
			isAuthnRequired = config.emailSettings.smtpServerSettings.isUseAuthentication;
			isSmtpServerConfigured = true;
		} else {
			// Same as the provider overload, but looked up by the config's own org instead of
			// "System".
			OrgEmailSettingsType vcdEmailSettings = vcdEmailSettingsService.getEffectiveEmailSettings(config.org);
			isAuthnRequired = isAuthnRequired(config.org, vcdEmailSettings);
			isSmtpServerConfigured = isSmtpServerConfigured(vcdEmailSettings);
		}
		return config.withEmailSettings(buildEmailSettingsForRead(config.emailSettings, isAuthnRequired, isSmtpServerConfigured));
	}

	/**
	 * Authentication counts as required only when the effective settings enable it and the caller
	 * is "System" or the org is not on the default SMTP server. Example: org "acme" with
	 * authentication on and the default server in use gives false; "System" with the same settings
	 * gives true.
	 */
	protected static boolean isAuthnRequired(String org, OrgEmailSettingsType vcdEmailSettings) {
		return vcdEmailSettings.getSmtpServerSettings().isIsUseAuthentication() && ("System".equals(org) || !vcdEmailSettings.isIsDefaultSmtpServer());
	}

	/**
	 * A server counts as configured when its host is neither null nor empty.
	 */
	protected static boolean isSmtpServerConfigured(OrgEmailSettingsType vcdEmailSettings) {
		return !StringUtil.isEmptyOrNull(vcdEmailSettings.getSmtpServerSettings().getHost());
	}
	
	protected static EmailSettings buildEmailSettingsForRead(EmailSettings settings, boolean isAuthnRequired, boolean isSmtpServerConfigured) {
		// Each with-call yields the settings used for the next step. The password is always set to
		// null here, whatever was stored.
		settings = settings
				.withSmtpServerPassword(null)
				.withSmtpServerAuthNeeded(isAuthnRequired)
				.withSmtpServerConfigured(isSmtpServerConfigured);
		return settings;
	}

	/**
	 * Counts as a password change when an SMTP password is present and the other email settings,
	 * activity summary settings, destination and RPO threshold fields are all null.
	 */
	private boolean isPasswordChange(OrgNotificationConfig config) {
		return
				config.emailSettings != null && config.emailSettings.smtpServerPassword != null
						&& config.emailSettings.smtpServerSettings == null
						&& config.emailSettings.fromEmailAddress == null
						&& config.emailSettings.defaultSubjectPrefix == null
						&& config.emailSettings.alertEmailTo == null
						&& config.activitySummarySettings == null
						&&
						config.managementDestination == null
						&& config.monitoringDestination == null
						&& config.sessionManagementDestination == null
						&& config.rpoViolationCountThreshold == null
						&& config.rpoViolationThreshold == null;
	}

	/**
	 * Null settings mean the request did not touch the report, so nothing changes. Enabled
	 * settings reschedule the report at reportScheduleSendTime; disabled settings cancel the
	 * subscription for the same org, or for provider level when org is empty.
	 */
	private void rescheduleActivitySummary(ActivitySummarySettings activitySummarySettings, Optional<String> org) {
		if (activitySummarySettings != null) {
			if (activitySummarySettings.activitySummaryEnabled) {
				activitySummaryReportService.rescheduleReportPoller(activitySummarySettings.reportScheduleSendTime, org);
			} else {
				activitySummaryReportService.cancelActivitySummarySubscription(org);
			}
		}
	}
}
