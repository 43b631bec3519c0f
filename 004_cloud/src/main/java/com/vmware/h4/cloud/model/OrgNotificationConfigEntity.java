/*
 * Persists one organization's notification settings, keyed by the org name. These cover three
 * event destinations, two RPO violation thresholds, activity summary settings and email settings.
 * The constructor builds the row from an OrgNotificationConfig, and update merges a later config
 * into it, touching only the parts that config sets. toConfig turns the row back into the API
 * object and supplies a default email settings object when none is stored.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.event.OrgNotificationConfig;
import com.vmware.h4.common.api.event.EmailSettings;
import com.vmware.h4.common.event.jpa.EmailSettingsEntity;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "org_notification_config")
@Access(AccessType.FIELD)
public class OrgNotificationConfigEntity {

    /**
     * The org name itself is the primary key, stored in a column of at most 256 characters.
     */
    @Id
    @Column(length = 256)
    private String org;

    /**
     * All three destinations share the EventDestinationEntity type, so each one's three flags are
     * renamed with a mgmt_, monitoring_ or session_mgmt_ prefix to get distinct columns.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "vcdEventsEnabled", column = @Column(name = "mgmt_vcd_events_enabled")),
            @AttributeOverride(name = "emailEnabled", column = @Column(name = "mgmt_email_enabled")),
            @AttributeOverride(name = "syslogEnabled", column = @Column(name = "mgmt_syslog_enabled"))
    })
    private EventDestinationEntity managementDestination;

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "vcdEventsEnabled", column = @Column(name = "monitoring_vcd_events_enabled")),
            @AttributeOverride(name = "emailEnabled", column = @Column(name = "monitoring_email_enabled")),
            @AttributeOverride(name = "syslogEnabled", column = @Column(name = "monitoring_syslog_enabled"))
    })
    private EventDestinationEntity monitoringDestination;

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "vcdEventsEnabled", column = @Column(name = "session_mgmt_vcd_events_enabled")),
            @AttributeOverride(name = "emailEnabled", column = @Column(name = "session_mgmt_email_enabled")),
            @AttributeOverride(name = "syslogEnabled", column = @Column(name = "session_mgmt_syslog_enabled"))
    })
    private EventDestinationEntity sessionManagementDestination;

    /**
     * Primitive ints, so a threshold is never null in the row. Missing input becomes 0 in the
     * constructor.
     */
    private int rpoViolationThreshold;

    private int rpoViolationCountThreshold;

    /**
     * Both embeddables use their default column names, since no other field of this entity shares
     * their types.
     */
    @Embedded
    private ActivitySummarySettingsEntity activitySummarySettings;

    @Embedded
    private EmailSettingsEntity emailSettings;

    public OrgNotificationConfigEntity() {
    }

    /**
     * Sections that are null in the config stay null here. Example: a config with
     * rpoViolationThreshold null and rpoViolationCountThreshold 3 stores 0 and 3.
     */
    public OrgNotificationConfigEntity(OrgNotificationConfig config) {
        this.org = config.org;
        if (config.emailSettings != null) {
            this.emailSettings = new EmailSettingsEntity(config.emailSettings);
        }
        if (config.managementDestination != null) {
            this.managementDestination = new EventDestinationEntity(config.managementDestination);
        }
        if (config.monitoringDestination != null) {
            this.monitoringDestination = new EventDestinationEntity(config.monitoringDestination);
        }
        this.rpoViolationThreshold = config.rpoViolationThreshold != null ? config.rpoViolationThreshold : 0;
        this.rpoViolationCountThreshold = config.rpoViolationCountThreshold != null ? config.rpoViolationCountThreshold : 0;
        if (config.sessionManagementDestination != null) {
            this.sessionManagementDestination = new EventDestinationEntity(config.sessionManagementDestination);
        }
        if (config.activitySummarySettings != null) {
            this.activitySummarySettings = new ActivitySummarySettingsEntity(config.activitySummarySettings);
        }
    }

    /**
     * This is a partial merge. A null field in the config keeps the stored value. A non-null
     * section is created if none is stored, or updated in place if one exists. A section can
     * therefore be added or changed here but never set back to null.
     */
    public void update(OrgNotificationConfig config) {
        if (config.emailSettings != null) {
            if (emailSettings == null) {
                emailSettings = new EmailSettingsEntity(config.emailSettings);
            } else {
                emailSettings.update(config.emailSettings);
            }
        }
        if (config.managementDestination != null) {
            if (managementDestination == null) {
                managementDestination = new EventDestinationEntity(config.managementDestination);
            } else {
                managementDestination.update(config.managementDestination);
            }
        }
        if (config.monitoringDestination != null) {
            if (monitoringDestination == null) {
                monitoringDestination = new EventDestinationEntity(config.monitoringDestination);
            } else {
                monitoringDestination.update(config.monitoringDestination);
            }
        }
        // Example: if 15 is stored and the config carries null, 15 stays. If the config carries 0,
        // the stored value becomes 0.
        if (config.rpoViolationThreshold != null) {
            rpoViolationThreshold = config.rpoViolationThreshold;
        }
        if (config.rpoViolationCountThreshold != null) {
            rpoViolationCountThreshold = config.rpoViolationCountThreshold;
        }
        if (config.sessionManagementDestination != null) {
            if (sessionManagementDestination == null) {
                sessionManagementDestination = new EventDestinationEntity(config.sessionManagementDestination);
            } else {
                sessionManagementDestination.update(config.sessionManagementDestination);
            }
        }
        if (config.activitySummarySettings != null) {
            if (activitySummarySettings == null) {
                activitySummarySettings = new ActivitySummarySettingsEntity(config.activitySummarySettings);
            } else {
                activitySummarySettings.update(config.activitySummarySettings);
            }
        }
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public EventDestinationEntity getManagementDestination() {
        return managementDestination;
    }

    public void setManagementDestination(EventDestinationEntity managementDestination) {
        this.managementDestination = managementDestination;
    }

    public EventDestinationEntity getMonitoringDestination() {
        return monitoringDestination;
    }

    public void setMonitoringDestination(EventDestinationEntity monitoringDestination) {
        this.monitoringDestination = monitoringDestination;
    }

    public int getRpoViolationThreshold() {
        return rpoViolationThreshold;
    }

    public void setRpoViolationThreshold(int rpoViolationThreshold) {
        this.rpoViolationThreshold = rpoViolationThreshold;
    }

    public int getRpoViolationCountThreshold() {
        return rpoViolationCountThreshold;
    }

    public void setRpoViolationCountThreshold(int rpoViolationCountThreshold) {
        this.rpoViolationCountThreshold = rpoViolationCountThreshold;
    }

    public EventDestinationEntity getSessionManagementDestination() {
        return sessionManagementDestination;
    }

    public void setSessionManagementDestination(EventDestinationEntity sessionManagementDestination) {
        this.sessionManagementDestination = sessionManagementDestination;
    }

    /**
     * Missing email settings are returned as EmailSettings(null, false, null, null) and not as
     * null, whereas a missing destination or activity summary is returned as null. Thresholds are
     * returned as stored, so 0 may mean either unset or zero.
     */
    public OrgNotificationConfig toConfig() {
        return new OrgNotificationConfig(
                org,
                emailSettings != null ? emailSettings.toEmailSettings() : new EmailSettings(null, false, null, null),
                managementDestination != null ? managementDestination.toDestination() : null,
                monitoringDestination != null ? monitoringDestination.toDestination() : null,
                rpoViolationThreshold,
                rpoViolationCountThreshold,
                sessionManagementDestination != null ? sessionManagementDestination.toDestination() : null,
                activitySummarySettings != null ? activitySummarySettings.toActivitySummarySetting() : null
        );
    }
}
