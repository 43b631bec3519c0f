/*
 * Holds the provider-level notification settings (syslog server, email settings, four event
 * destinations, polling intervals, thresholds and a set of excluded event types) as an immutable
 * value that Jackson builds from JSON. The annotated constructor is the class's only constructor:
 * Jackson calls it with values matched by property name, and each with method calls it again. Most
 * with methods copy fifteen fields from the current instance and replace one; two of them rewrite
 * all four destinations at once. Nothing is changed in place, so each with call returns a new
 * object and the old one keeps its values. Range rules on the numeric fields are declared as
 * validation annotations and take effect only when a validator checks the object; equals, hashCode
 * and toString all cover the same sixteen fields.
 */
package com.vmware.h4.cloud.api.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

/**
 * The versioning annotation tags the class with the string "4.1". All fields are public and final,
 * so readers access them directly and any change produces a new instance.
 */
@Since("4.1")
public class ProviderNotificationConfig {
    
    /**
     * Syslog host as received; the class makes no format check, and null stays null. Every with
     * method carries it over unchanged except withSyslogAddress.
     */
    public final String syslogServerAddress;

    /**
     * Boxed Integer, so a property missing from the JSON leaves it null rather than 0. It has no
     * range annotation, so any int value, negatives included, passes validation.
     */
    public final Integer syslogServerPort;

    /**
     * Carried by reference into every copy. equals and hashCode compare it through EmailSettings'
     * own equals and hashCode.
     */
    public final EmailSettings emailSettings;

    /**
     * One of four EventDestination fields. withSyslogEnabled and withVcdEventsEnabled call methods
     * on it directly, so those two methods need it to be non-null.
     */
    public final EventDestination systemManagementDestination;

    /**
     * Same rule as the other destinations: it may be null for plain copying, but it must be set
     * before either bulk toggle is called.
     */
    public final EventDestination systemMonitoringDestination;

    @Positive
    public final Integer connectivityPollInterval;

    /**
     * Same rule as connectivityPollInterval: must be at least 1 when present.
     */
    @Positive
    public final Integer configPollInterval;
    
    @PositiveOrZero
    public final Integer certExpiryThresholdDays;

    /**
     * Must be at least 1 when present. No with method exists for it, so a changed value needs the
     * full constructor.
     */
    @Positive
    public final Integer policyCompliancePollInterval;

    /**
     * Replication counterpart of systemManagementDestination. It is also rewritten by both bulk
     * toggles, so the same non-null requirement applies.
     */
    public final EventDestination replicationManagementDestination;

    /**
     * Fourth destination touched by the bulk toggles; a null value here makes those toggles throw.
     */
    public final EventDestination replicationMonitoringDestination;

    @Positive
    public final Integer replicationsPollInterval;

    @PositiveOrZero
    public final Integer rpoViolationThreshold;

    /**
     * Non-negative when present. Like the other counters it can only be set through the
     * constructor.
     */
    @PositiveOrZero
    public final Integer rpoViolationCountThreshold;

    /**
     * Zero or more when present. It has no with method, so every copy keeps the value it was built
     * with.
     */
    @PositiveOrZero
    public final Integer monitoringEventRepostingTime;

    /**
     * Stored as the exact Set instance passed to the constructor, with no copy made. If the owner
     * of that set changes it later, the change shows through this object and its hashCode. null is
     * allowed.
     */
    public final Set<EventType> excludedEventTypes;

    /**
     * Jackson uses this constructor for deserialization and matches each JSON property to the
     * parameter with the same name; absent properties arrive as null. Parameters are positional,
     * so every with method must list them in exactly this order. Swapping two Integer arguments
     * still compiles but silently moves a value into the wrong field.
     */
    @JsonCreator
    public ProviderNotificationConfig(@JsonProperty("syslogServerAddress") String syslogServerAddress,
                                      @JsonProperty("syslogServerPort") Integer syslogServerPort,
                                      @JsonProperty("emailSettings") EmailSettings emailSettings,
                                      @JsonProperty("systemManagementDestination") EventDestination systemManagementDestination,
                                      @JsonProperty("systemMonitoringDestination") EventDestination systemMonitoringDestination,
                                      @JsonProperty("connectivityPollInterval") Integer connectivityPollInterval,
                                      @JsonProperty("configPollInterval") Integer configPollInterval,
                                      @JsonProperty("certExpiryThresholdDays") Integer certExpiryThresholdDays,
                                      @JsonProperty("policyCompliancePollInterval") Integer policyCompliancePollInterval,
                                      @JsonProperty("replicationManagementDestination") EventDestination replicationManagementDestination,
                                      @JsonProperty("replicationMonitoringDestination") EventDestination replicationMonitoringDestination,
                                      @JsonProperty("replicationsPollInterval") Integer replicationsPollInterval,
                                      @JsonProperty("rpoViolationThreshold") Integer rpoViolationThreshold,
                                      @JsonProperty("rpoViolationCountThreshold") Integer rpoViolationCountThreshold,
                                      @JsonProperty("monitoringEventRepostingTime") Integer monitoringEventRepostingTime,
                                      @JsonProperty("excludedEventTypes") Set<EventType> excludedEventTypes) {
        // Plain assignment of all sixteen arguments with no defaulting or range checks. A config
        // built in code with a poll interval of 0 is accepted here and fails only when a validator
        // inspects it.
        this.syslogServerAddress = syslogServerAddress;
        this.syslogServerPort = syslogServerPort;
        this.emailSettings = emailSettings;
        this.systemManagementDestination = systemManagementDestination;
        this.systemMonitoringDestination = systemMonitoringDestination;
        this.connectivityPollInterval = connectivityPollInterval;
        this.configPollInterval = configPollInterval;
        this.certExpiryThresholdDays = certExpiryThresholdDays;
        this.policyCompliancePollInterval = policyCompliancePollInterval;
        this.replicationManagementDestination = replicationManagementDestination;
        this.replicationMonitoringDestination = replicationMonitoringDestination;
        this.replicationsPollInterval = replicationsPollInterval;
        this.rpoViolationThreshold = rpoViolationThreshold;
        this.rpoViolationCountThreshold = rpoViolationCountThreshold;
        this.monitoringEventRepostingTime = monitoringEventRepostingTime;
        this.excludedEventTypes = excludedEventTypes;
    }

    /**
     * Returns a copy with only the syslog address replaced. For example, on a config with port
     * 514, withSyslogAddress("h") yields address "h" and port 514, while this instance keeps its
     * old address.
     */
    public ProviderNotificationConfig withSyslogAddress(String newSyslogAddress) {
        return new ProviderNotificationConfig(newSyslogAddress,
                                              this.syslogServerPort,
                                              this.emailSettings,
                                              this.systemManagementDestination,
                                              this.systemMonitoringDestination,
                                              this.connectivityPollInterval,
                                              this.configPollInterval,
                                              this.certExpiryThresholdDays,
                                              this.policyCompliancePollInterval,
                                              this.replicationManagementDestination,
                                              this.replicationMonitoringDestination,
                                              this.replicationsPollInterval,
                                              this.rpoViolationThreshold,
                                              this.rpoViolationCountThreshold,
                                              this.monitoringEventRepostingTime,
                                              this.excludedEventTypes);
    }

    /**
     * Copy with only the port replaced. Passing null is accepted and leaves the copy with no port.
     */
    public ProviderNotificationConfig withSyslogPort(Integer newSyslogPort) {
        return new ProviderNotificationConfig(this.syslogServerAddress,
                                              newSyslogPort,
                                              this.emailSettings,
                                              this.systemManagementDestination,
                                              this.systemMonitoringDestination,
                                              this.connectivityPollInterval,
                                              this.configPollInterval,
                                              this.certExpiryThresholdDays,
                                              this.policyCompliancePollInterval,
                                              this.replicationManagementDestination,
                                              this.replicationMonitoringDestination,
                                              this.replicationsPollInterval,
                                              this.rpoViolationThreshold,
                                              this.rpoViolationCountThreshold,
                                              this.monitoringEventRepostingTime,
                                              this.excludedEventTypes);
    }

    /**
     * Copy with new email settings. The nested object is taken by reference, not rebuilt.
     */
    public ProviderNotificationConfig withEmailSettings(EmailSettings newEmailSettings) {
        return new ProviderNotificationConfig(this.syslogServerAddress,
                                              this.syslogServerPort,
                                              newEmailSettings,
                                              this.systemManagementDestination,
                                              this.systemMonitoringDestination,
                                              this.connectivityPollInterval,
                                              this.configPollInterval,
                                              this.certExpiryThresholdDays,
                                              this.policyCompliancePollInterval,
                                              this.replicationManagementDestination,
                                              this.replicationMonitoringDestination,
                                              this.replicationsPollInterval,
                                              this.rpoViolationThreshold,
                                              this.rpoViolationCountThreshold,
                                              this.monitoringEventRepostingTime,
                                              this.excludedEventTypes);
    }

    /**
     * Replaces the system management destination as a whole. Passing null is allowed here, but a
     * later withSyslogEnabled or withVcdEventsEnabled on the result would then throw
     * NullPointerException.
     */
    public ProviderNotificationConfig withSystemManagementDestination(EventDestination newSystemManagementDestination) {
        return new ProviderNotificationConfig(this.syslogServerAddress,
                                              this.syslogServerPort,
                                              this.emailSettings,
                                              newSystemManagementDestination,
                                              this.systemMonitoringDestination,
                                              this.connectivityPollInterval,
                                              this.configPollInterval,
                                              this.certExpiryThresholdDays,
                                              this.policyCompliancePollInterval,
                                              this.replicationManagementDestination,
                                              this.replicationMonitoringDestination,
                                              this.replicationsPollInterval,
                                              this.rpoViolationThreshold,
                                              this.rpoViolationCountThreshold,
                                              this.monitoringEventRepostingTime,
                                              this.excludedEventTypes);
    }

    /**
     * Copy with only the system monitoring destination replaced; the other three destinations are
     * kept as they are.
     */
    public ProviderNotificationConfig withSystemMonitoringDestination(EventDestination newSystemMonitoringDestination) {
        return new ProviderNotificationConfig(this.syslogServerAddress,
                                              this.syslogServerPort,
                                              this.emailSettings,
                                              this.systemManagementDestination,
                                              newSystemMonitoringDestination,
                                              this.connectivityPollInterval,
                                              this.configPollInterval,
                                              this.certExpiryThresholdDays,
                                              this.policyCompliancePollInterval,
                                              this.replicationManagementDestination,
                                              this.replicationMonitoringDestination,
                                              this.replicationsPollInterval,
                                              this.rpoViolationThreshold,
                                              this.rpoViolationCountThreshold,
                                              this.monitoringEventRepostingTime,
                                              this.excludedEventTypes);
    }

    /**
     * Copy with only the replication management destination replaced; every other argument is
     * passed in its constructor position.
     */
    public ProviderNotificationConfig withReplicationManagementDestination(EventDestination newReplicationManagementDestination) {
        return new ProviderNotificationConfig(this.syslogServerAddress,
                                              this.syslogServerPort,
                                              this.emailSettings,
                                              this.systemManagementDestination,
                                              this.systemMonitoringDestination,
                                              this.connectivityPollInterval,
                                              this.configPollInterval,
                                              this.certExpiryThresholdDays,
                                              this.policyCompliancePollInterval,
                                              newReplicationManagementDestination,
                                              this.replicationMonitoringDestination,
                                              this.replicationsPollInterval,
                                              this.rpoViolationThreshold,
                                              this.rpoViolationCountThreshold,
                                              this.monitoringEventRepostingTime,
                                              this.excludedEventTypes);
    }

    /**
     * Copy with only the replication monitoring destination replaced; the same null caution as the
     * other destination setters applies.
     */
    public ProviderNotificationConfig withReplicationMonitoringDestination(EventDestination newReplicationMonitoringDestination) {
        return new ProviderNotificationConfig(this.syslogServerAddress,
                                              this.syslogServerPort,
                                              this.emailSettings,
                                              this.systemManagementDestination,
                                              this.systemMonitoringDestination,
                                              this.connectivityPollInterval,
                                              this.configPollInterval,
                                              this.certExpiryThresholdDays,
                                              this.policyCompliancePollInterval,
                                              this.replicationManagementDestination,
                                              newReplicationMonitoringDestination,
                                              this.replicationsPollInterval,
                                              this.rpoViolationThreshold,
                                              this.rpoViolationCountThreshold,
                                              this.monitoringEventRepostingTime,
                                              this.excludedEventTypes);
    }

    /**
     * The parameter has the same name as the field, so the unqualified excludedEventTypes in the
     * last argument is the new set, not this.excludedEventTypes. Writing this. there would quietly
     * return an unchanged copy.
     */
    public ProviderNotificationConfig withExcludedEventTypes(Set<EventType> excludedEventTypes) {
        return new ProviderNotificationConfig(this.syslogServerAddress,
                                              this.syslogServerPort,
                                              this.emailSettings,
                                              this.systemManagementDestination,
                                              this.systemMonitoringDestination,
                                              this.connectivityPollInterval,
                                              this.configPollInterval,
                                              this.certExpiryThresholdDays,
                                              this.policyCompliancePollInterval,
                                              this.replicationManagementDestination,
                                              this.replicationMonitoringDestination,
                                              this.replicationsPollInterval,
                                              this.rpoViolationThreshold,
                                              this.rpoViolationCountThreshold,
                                              this.monitoringEventRepostingTime,
                                              excludedEventTypes);
    }

    /**
     * Passes the flag to all four destinations through EventDestination.withSyslogEnabled and
     * keeps every other field, emailSettings included. The destination calls are evaluated as
     * arguments before the constructor runs, so one null destination throws NullPointerException
     * and no new config is created.
     */
    public ProviderNotificationConfig withSyslogEnabled(boolean syslogEnabledValue) {
        return new ProviderNotificationConfig(this.syslogServerAddress,
                                              this.syslogServerPort,
                                              this.emailSettings,
                                              this.systemManagementDestination.withSyslogEnabled(syslogEnabledValue),
                                              this.systemMonitoringDestination.withSyslogEnabled(syslogEnabledValue),
                                              this.connectivityPollInterval,
                                              this.configPollInterval,
                                              this.certExpiryThresholdDays,
                                              this.policyCompliancePollInterval,
                                              this.replicationManagementDestination.withSyslogEnabled(syslogEnabledValue),
                                              this.replicationMonitoringDestination.withSyslogEnabled(syslogEnabledValue),
                                              this.replicationsPollInterval,
                                              this.rpoViolationThreshold,
                                              this.rpoViolationCountThreshold,
                                              this.monitoringEventRepostingTime,
                                              this.excludedEventTypes);
    }

    /**
     * Same pattern as withSyslogEnabled, but it calls withVcdEventsEnabled on each of the four
     * destinations. All four must be non-null, and the syslog address, port, intervals and
     * thresholds are copied unchanged.
     */
    public ProviderNotificationConfig withVcdEventsEnabled(boolean vcdEventsEnabledValue) {
        return new ProviderNotificationConfig(this.syslogServerAddress,
                                              this.syslogServerPort,
                                              this.emailSettings,
                                              this.systemManagementDestination.withVcdEventsEnabled(vcdEventsEnabledValue),
                                              this.systemMonitoringDestination.withVcdEventsEnabled(vcdEventsEnabledValue),
                                              this.connectivityPollInterval,
                                              this.configPollInterval,
                                              this.certExpiryThresholdDays,
                                              this.policyCompliancePollInterval,
                                              this.replicationManagementDestination.withVcdEventsEnabled(vcdEventsEnabledValue),
                                              this.replicationMonitoringDestination.withVcdEventsEnabled(vcdEventsEnabledValue),
                                              this.replicationsPollInterval,
                                              this.rpoViolationThreshold,
                                              this.rpoViolationCountThreshold,
                                              this.monitoringEventRepostingTime,
                                              this.excludedEventTypes);
    }

    /**
     * Hashes the same sixteen fields that equals compares, in the same order, which keeps equal
     * objects at equal hashes. A field added to one of the two methods must be added to the other.
     * Objects.hash tolerates null fields.
     */
    @Override
    public int hashCode() {
        return Objects.hash(syslogServerAddress,
                            syslogServerPort,
                            emailSettings,
                            systemManagementDestination,
                            systemMonitoringDestination,
                            connectivityPollInterval,
                            configPollInterval,
                            certExpiryThresholdDays,
                            policyCompliancePollInterval,
                            replicationManagementDestination,
                            replicationMonitoringDestination,
                            replicationsPollInterval,
                            rpoViolationThreshold,
                            rpoViolationCountThreshold,
                            monitoringEventRepostingTime,
                            excludedEventTypes);
    }

    @Override
    public boolean equals(Object o) {
        // Identity shortcut: an object compared with itself skips the sixteen field checks.
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of any subclass is
        // never equal to a plain ProviderNotificationConfig. This keeps equals symmetric in both
        // directions.
        if (o == null || getClass() != o.getClass()) return false;
        ProviderNotificationConfig that = (ProviderNotificationConfig) o;
        // Null-tolerant comparison of each field. The set is compared by Set equality, so {A, B}
        // and {B, A} count as equal, while a null set and an empty set do not. Destinations and
        // email settings use their own equals.
        return Objects.equals(syslogServerAddress, that.syslogServerAddress) &&
               Objects.equals(syslogServerPort, that.syslogServerPort) &&
               Objects.equals(emailSettings, that.emailSettings) &&
               Objects.equals(systemManagementDestination, that.systemManagementDestination) &&
               Objects.equals(systemMonitoringDestination, that.systemMonitoringDestination) &&
               Objects.equals(connectivityPollInterval, that.connectivityPollInterval) &&
               Objects.equals(configPollInterval, that.configPollInterval) &&
               Objects.equals(certExpiryThresholdDays, that.certExpiryThresholdDays) &&
               Objects.equals(policyCompliancePollInterval, that.policyCompliancePollInterval) &&
               Objects.equals(replicationManagementDestination, that.replicationManagementDestination) &&
               Objects.equals(replicationMonitoringDestination, that.replicationMonitoringDestination) &&
               Objects.equals(replicationsPollInterval, that.replicationsPollInterval) &&
               Objects.equals(rpoViolationThreshold, that.rpoViolationThreshold) &&
               Objects.equals(rpoViolationCountThreshold, that.rpoViolationCountThreshold) &&
               Objects.equals(monitoringEventRepostingTime, that.monitoringEventRepostingTime) &&
               Objects.equals(excludedEventTypes, that.excludedEventTypes);
    }
    
    @Override
    public String toString() {
        // Joins each field name with its value through string concatenation. A null field prints
        // as the text null, and nested objects print through their own toString.
        return "ProviderNotificationConfig{" +
                "syslogServerAddress='" + syslogServerAddress +
                ", syslogServerPort=" + syslogServerPort +
                ", emailSettings=" + emailSettings +
                ", systemManagementDestination=" + systemManagementDestination +
                ", systemMonitoringDestination=" + systemMonitoringDestination +
                ", connectivityPollInterval=" + connectivityPollInterval +
                ", configPollInterval=" + configPollInterval +
                ", certExpiryThresholdDays=" + certExpiryThresholdDays +
                ", policyCompliancePollInterval=" + policyCompliancePollInterval +
                ", replicationManagementDestination=" + replicationManagementDestination +
                ", replicationMonitoringDestination=" + replicationMonitoringDestination +
                ", replicationsPollInterval=" + replicationsPollInterval +
                ", rpoViolationThreshold=" + rpoViolationThreshold +
                ", rpoViolationCountThreshold=" + rpoViolationCountThreshold +
                ", monitoringEventRepostingTime=" + monitoringEventRepostingTime +
                ", excludedEventTypes=" + excludedEventTypes +
                '}';
    }
}
