/*
 * Immutable value object that carries provider notification settings through JSON: a syslog
 * target, email settings, event destinations per category, polling intervals, thresholds and a set
 * of excluded event types. Jackson builds instances through the annotated constructor, and callers
 * read the public final fields directly. Changes go through the with methods, each of which
 * returns a new instance that copies every field except the one it replaces, so an existing
 * instance is never altered. Bounds on the numeric fields are only declared with Bean Validation
 * annotations and apply only where a validator is run on the object. equals, hashCode and toString
 * each cover all twenty fields.
 */
package com.vmware.h4.common.api.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

@Since("4.1")
public class ProviderNotificationConfig {
   /**
    * Syslog address and port are stored as separate nullable values, and nothing here checks that
    * they are set together; withSyslogAddress and withSyslogPort replace each one on its own.
    */
   public final String syslogServerAddress;
   public final Integer syslogServerPort;
   public final EmailSettings emailSettings;
   public final EventDestination systemManagementDestination;
   public final EventDestination systemMonitoringDestination;
   @Positive
   public final Integer connectivityPollInterval;
   @Positive
   public final Integer configPollInterval;
   @PositiveOrZero
   public final Integer certExpiryThresholdDays;
   @Positive
   public final Integer policyCompliancePollInterval;
   public final EventDestination replicationManagementDestination;
   public final EventDestination replicationMonitoringDestination;
   @Positive
   public final Integer replicationsPollInterval;
   /**
    * Both RPO thresholds and the reposting time also accept 0 or null under validation; any
    * meaning of 0 is left to the code that reads these values.
    */
   @PositiveOrZero
   public final Integer rpoViolationThreshold;
   @PositiveOrZero
   public final Integer rpoViolationCountThreshold;
   @PositiveOrZero
   public final Integer monitoringEventRepostingTime;
   /**
    * The set is kept as the exact reference passed in, with no copy, so a caller that later
    * mutates that set also changes this object's contents and its hashCode; null is allowed and
    * compares equal only to another null.
    */
   public final Set<EventType> excludedEventTypes;
   /**
    * The fields added under Since 4.6 sit at the end of the field list and of the constructor
    * parameters, so the positional calls in the with methods keep the same order.
    */
   @Since("4.6")
   public final EventDestination sessionManagementDestination;
   @Since("4.6")
   public final EventDestination systemSupportDestination;
   @Since("4.6")
   public final EventDestination reportsDestination;
   @Since("4.6")
   public final ActivitySummarySettings activitySummarySettings;

   /**
    * Jackson maps each JSON property to the parameter of the same name; with default settings a
    * property missing from the JSON arrives as null, because every parameter is a reference type,
    * and the constructor neither defaults nor rejects it.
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
                                     @JsonProperty("excludedEventTypes") Set<EventType> excludedEventTypes,
                                     @JsonProperty("sessionManagementDestination") EventDestination sessionManagementDestination,
                                     @JsonProperty("systemSupportDestination") EventDestination systemSupportDestination,
                                     @JsonProperty("reportsDestination") EventDestination reportsDestination,
                                     @JsonProperty("activitySummarySettings") ActivitySummarySettings activitySummarySettings) {
      // Plain assignments with no copies or null checks: every argument, including the set and the
      // nested settings objects, is shared with the caller as given.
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
      this.sessionManagementDestination = sessionManagementDestination;
      this.systemSupportDestination = systemSupportDestination;
      this.reportsDestination = reportsDestination;
      this.activitySummarySettings = activitySummarySettings;
   }

   /**
    * Copy-with for the address: the new value takes the first constructor position and the other
    * nineteen fields are passed through unchanged, so config.withSyslogAddress(x) yields a new
    * object whose only differing field is syslogServerAddress, while config keeps its old value.
    */
   public ProviderNotificationConfig withSyslogAddress(String syslogServerAddress) {
      // Arguments are positional and many share a type, so swapping two EventDestination or
      // Integer arguments would still compile; any change to the constructor order must be
      // mirrored in every with method.
      return new ProviderNotificationConfig(
            syslogServerAddress,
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
            this.excludedEventTypes,
            this.sessionManagementDestination,
            this.systemSupportDestination,
            this.reportsDestination,
            this.activitySummarySettings);
   }

   /**
    * Replaces only the port, in the second position; for example, a config with port null becomes
    * a new one with port 514, and the address and all other fields stay the same.
    */
   public ProviderNotificationConfig withSyslogPort(Integer syslogServerPort) {
      return new ProviderNotificationConfig(
            this.syslogServerAddress,
            syslogServerPort,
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
            this.excludedEventTypes,
            this.sessionManagementDestination,
            this.systemSupportDestination,
            this.reportsDestination,
            this.activitySummarySettings);
   }

   /**
    * Replaces the email settings in the third position; passing null clears them in the new copy
    * without affecting the receiver.
    */
   public ProviderNotificationConfig withEmailSettings(EmailSettings emailSettings) {
      return new ProviderNotificationConfig(
            this.syslogServerAddress,
            this.syslogServerPort,
            emailSettings,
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
            this.excludedEventTypes,
            this.sessionManagementDestination,
            this.systemSupportDestination,
            this.reportsDestination,
            this.activitySummarySettings);
   }

   /**
    * The new destination goes in the fourth position, replacing systemManagementDestination;
    * systemMonitoringDestination in the fifth position is copied as is.
    */
   public ProviderNotificationConfig withSystemManagementDestination(EventDestination eventDestination) {
      return new ProviderNotificationConfig(
            this.syslogServerAddress,
            this.syslogServerPort,
            this.emailSettings,
            eventDestination,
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
            this.excludedEventTypes,
            this.sessionManagementDestination,
            this.systemSupportDestination,
            this.reportsDestination,
            this.activitySummarySettings);
   }

   /**
    * The new destination goes in the fifth position, replacing systemMonitoringDestination; all
    * other destinations, including the replication ones further down, are copied.
    */
   public ProviderNotificationConfig withSystemMonitoringDestination(EventDestination eventDestination) {
      return new ProviderNotificationConfig(
            this.syslogServerAddress,
            this.syslogServerPort,
            this.emailSettings,
            this.systemManagementDestination,
            eventDestination,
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
            this.excludedEventTypes,
            this.sessionManagementDestination,
            this.systemSupportDestination,
            this.reportsDestination,
            this.activitySummarySettings);
   }

   /**
    * The destination lands in the tenth position, after the four Integer poll and threshold
    * values, and replaces replicationManagementDestination.
    */
   public ProviderNotificationConfig withReplicationManagementDestination(EventDestination eventDestination) {
      return new ProviderNotificationConfig(
            this.syslogServerAddress,
            this.syslogServerPort,
            this.emailSettings,
            this.systemManagementDestination,
            this.systemMonitoringDestination,
            this.connectivityPollInterval,
            this.configPollInterval,
            this.certExpiryThresholdDays,
            this.policyCompliancePollInterval,
            eventDestination,
            this.replicationMonitoringDestination,
            this.replicationsPollInterval,
            this.rpoViolationThreshold,
            this.rpoViolationCountThreshold,
            this.monitoringEventRepostingTime,
            this.excludedEventTypes,
            this.sessionManagementDestination,
            this.systemSupportDestination,
            this.reportsDestination,
            this.activitySummarySettings);
   }

   /**
    * The destination lands in the eleventh position and replaces replicationMonitoringDestination;
    * the later 4.6 destinations are carried over unchanged.
    */
   public ProviderNotificationConfig withReplicationMonitoringDestination(EventDestination eventDestination) {
      return new ProviderNotificationConfig(
            this.syslogServerAddress,
            this.syslogServerPort,
            this.emailSettings,
            this.systemManagementDestination,
            this.systemMonitoringDestination,
            this.connectivityPollInterval,
            this.configPollInterval,
            this.certExpiryThresholdDays,
            this.policyCompliancePollInterval,
            this.replicationManagementDestination,
            eventDestination,
            this.replicationsPollInterval,
            this.rpoViolationThreshold,
            this.rpoViolationCountThreshold,
            this.monitoringEventRepostingTime,
            this.excludedEventTypes,
            this.sessionManagementDestination,
            this.systemSupportDestination,
            this.reportsDestination,
            this.activitySummarySettings);
   }

   /**
    * Replaces the last constructor argument only; the other fields, which have no with method of
    * their own, such as the poll intervals, can be changed only through the full constructor.
    */
   public ProviderNotificationConfig withActivitySummarySettings(ActivitySummarySettings activitySummarySettings) {
      return new ProviderNotificationConfig(
            this.syslogServerAddress,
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
            this.excludedEventTypes,
            this.sessionManagementDestination,
            this.systemSupportDestination,
            this.reportsDestination,
            activitySummarySettings);
   }

   /**
    * Hashes the same twenty fields that equals compares, so equal instances always produce equal
    * hash codes; a new field has to be added here and in equals together.
    */
   @Override
   public int hashCode() {
      return Objects.hash(syslogServerAddress, syslogServerPort, emailSettings,
                          systemManagementDestination, systemMonitoringDestination,
                          connectivityPollInterval, configPollInterval, certExpiryThresholdDays,
                          policyCompliancePollInterval, replicationManagementDestination,
                          replicationMonitoringDestination, replicationsPollInterval,
                          rpoViolationThreshold, rpoViolationCountThreshold, monitoringEventRepostingTime,
                          excludedEventTypes, sessionManagementDestination, systemSupportDestination,
                          reportsDestination, activitySummarySettings);
   }

   /**
    * Two configs are equal when every field matches under Objects.equals, which treats two nulls
    * as equal, so an all-null config equals another all-null config.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // The exact class comparison means an instance of a subclass is never equal to a plain
      // ProviderNotificationConfig, even with identical fields.
      if (o == null || getClass() != o.getClass()) return false;
      ProviderNotificationConfig that = (ProviderNotificationConfig) o;
      // The Set is compared by contents, so two configs that exclude the same event types in
      // different set implementations still compare equal.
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
            Objects.equals(excludedEventTypes, that.excludedEventTypes) &&
            Objects.equals(sessionManagementDestination, that.sessionManagementDestination) &&
            Objects.equals(systemSupportDestination, that.systemSupportDestination) &&
            Objects.equals(reportsDestination, that.reportsDestination) &&
            Objects.equals(activitySummarySettings, that.activitySummarySettings);
   }

   /**
    * Builds a one-line dump of all fields, relying on each nested type's own toString; null fields
    * print as the text null.
    */
   @Override
   public String toString() {
      return "ProviderNotificationConfig{" +
            "syslogServerAddress='" + syslogServerAddress + '\'' +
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
            ", sessionManagementDestination=" + sessionManagementDestination +
            ", systemDestination=" + systemSupportDestination +
            ", reportsDestination=" + reportsDestination +
            ", activitySummarySettings=" + activitySummarySettings +
            '}';
   }
}
