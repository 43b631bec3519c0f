/*
 * Immutable settings for where and how cloud events are produced: the vCD events switch, the
 * syslog target, several polling and threshold values, and a set of blocked event types. Jackson
 * builds instances through the annotated constructor, and the two with-methods return modified
 * copies instead of changing fields. isSyslogEnabled works out whether syslog is active from the
 * address alone. equals, hashCode and toString all cover the same eleven fields.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.event.EventType;

import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

/**
 * Represents the events config entity
 */
public class CloudEventsConfig {

   /**
    * Boxed so a JSON document may omit the flag; null is stored as is and is not turned into false
    * here.
    */
   public final Boolean vcdEventsEnabled;
   /**
    * Syslog counts as enabled only when this is non-null and not blank; see isSyslogEnabled.
    */
   public final String syslogServerAddress;
   /**
    * No range annotation applies to the port, unlike the interval and threshold fields below.
    */
   public final Integer syslogServerPort;

   /** How often to check if connectivity to local/remote sites is ok */
   @Positive
   public final Integer connectivityPollInterval;

   /** How often to get config changes */
   @Positive
   public final Integer configPollInterval;

   /** How often to get status of replications from nodes and check for failures */
   @Positive
   public final Integer replicationsPollInterval;

   /** How frequently to repost events to VCD endpoint */
   @PositiveOrZero
   public final Integer eventRepostingTime;

   /** How many days in advance of client server certificate is actually expired to raise a triggered event */
   @PositiveOrZero
   public final Integer certExpiryThresholdDays;

   /** RPO violation threshold for not failing remote replication or not failing local replication to remote site */
   @PositiveOrZero
   public final Integer rpoViolationThreshold;

   /** Number of continuous RPO failures to post a RPO violation event to syslog/vCD */
   @PositiveOrZero
   public final Integer rpoViolationCountThreshold;

   /** Blacklisted event types */
   public final Set<EventType> eventsBlacklist;

   @JsonCreator
   public CloudEventsConfig(
         final @JsonProperty("vcdEventsEnabled") Boolean vcdEventsEnabled,
         final @JsonProperty("syslogServerAddress") String syslogServerAddress,
         final @JsonProperty("syslogServerPort") Integer syslogServerPort,
         final @JsonProperty("connectivityPollInterval") Integer connectivityPollInterval,
         final @JsonProperty("configPollInterval") Integer configPollInterval,
         final @JsonProperty("replicationsPollInterval") Integer replicationsPollInterval,
         final @JsonProperty("eventRepostingTime") Integer eventRepostingTime,
         final @JsonProperty("certExpiryThresholdDays") Integer certExpiryThresholdDays,
         final @JsonProperty("rpoViolationThreshold") Integer rpoViolationThreshold,
         final @JsonProperty("rpoViolationCountThreshold") Integer rpoViolationCountThreshold,
         final @JsonProperty("eventsBlacklist") Set<EventType> eventsBlacklist) {
      this.vcdEventsEnabled = vcdEventsEnabled;
      this.syslogServerAddress = syslogServerAddress;
      this.syslogServerPort = syslogServerPort;
      this.connectivityPollInterval = connectivityPollInterval;
      this.configPollInterval = configPollInterval;
      this.replicationsPollInterval = replicationsPollInterval;
      this.eventRepostingTime = eventRepostingTime;
      this.certExpiryThresholdDays = certExpiryThresholdDays;
      this.rpoViolationThreshold = rpoViolationThreshold;
      this.rpoViolationCountThreshold = rpoViolationCountThreshold;
      this.eventsBlacklist = eventsBlacklist;
   }

   /**
    * Returns a copy with only the syslog address replaced. The blacklist Set is the same instance
    * in both objects, so a change made through one is seen by the other.
    */
   public CloudEventsConfig withSyslogAddress(final String syslogServerAddress) {
      return new CloudEventsConfig(vcdEventsEnabled,
                                   syslogServerAddress,
                                   syslogServerPort,
                                   connectivityPollInterval,
                                   configPollInterval,
                                   replicationsPollInterval,
                                   eventRepostingTime,
                                   certExpiryThresholdDays,
                                   rpoViolationThreshold,
                                   rpoViolationCountThreshold,
                                   eventsBlacklist);
   }

   /**
    * Same copy pattern as withSyslogAddress but replacing the port. Argument order must match the
    * constructor exactly, since many neighbouring parameters are Integer and a swap would still
    * compile.
    */
   public CloudEventsConfig withSyslogPort(final Integer syslogServerPort) {
      return new CloudEventsConfig(vcdEventsEnabled,
                                   syslogServerAddress,
                                   syslogServerPort,
                                   connectivityPollInterval,
                                   configPollInterval,
                                   replicationsPollInterval,
                                   eventRepostingTime,
                                   certExpiryThresholdDays,
                                   rpoViolationThreshold,
                                   rpoViolationCountThreshold,
                                   eventsBlacklist);
   }

   @JsonIgnore
   public boolean isSyslogEnabled() {
      // Trimming makes a whitespace-only address such as "  " count as unset, so it returns false
      // just like null or "".
      return syslogServerAddress != null && !syslogServerAddress.trim().isEmpty();
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }

      // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
      // plain CloudEventsConfig.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }

      final CloudEventsConfig that = (CloudEventsConfig) o;

      // Compares field by field with null safety; two configs that both leave a field null match
      // on that field.
      return Objects.equals(vcdEventsEnabled, that.vcdEventsEnabled) &&
            Objects.equals(syslogServerAddress, that.syslogServerAddress) &&
            Objects.equals(syslogServerPort, that.syslogServerPort) &&
            Objects.equals(connectivityPollInterval, that.connectivityPollInterval) &&
            Objects.equals(configPollInterval, that.configPollInterval) &&
            Objects.equals(replicationsPollInterval, that.replicationsPollInterval) &&
            Objects.equals(eventRepostingTime, that.eventRepostingTime) &&
            Objects.equals(certExpiryThresholdDays, that.certExpiryThresholdDays) &&
            Objects.equals(rpoViolationThreshold, that.rpoViolationThreshold) &&
            Objects.equals(rpoViolationCountThreshold, that.rpoViolationCountThreshold) &&
            Objects.equals(eventsBlacklist, that.eventsBlacklist);
   }

   @Override
   public int hashCode() {
      // Hashes the same eleven fields that equals compares, so equal objects always get equal
      // hashes.
      return Objects.hash(
            vcdEventsEnabled,
            syslogServerAddress,
            syslogServerPort,
            connectivityPollInterval,
            configPollInterval,
            replicationsPollInterval,
            eventRepostingTime,
            certExpiryThresholdDays,
            rpoViolationThreshold,
            rpoViolationCountThreshold,
            eventsBlacklist
      );
   }

   @Override
   public String toString() {
      // Prints every field, with the syslog address in quotes; a null address prints as 'null'
      // inside those quotes.
      return "CloudEventsConfig{" +
            "vcdEventsEnabled=" + vcdEventsEnabled +
            ", syslogServerAddress='" + syslogServerAddress + '\'' +
            ", syslogServerPort=" + syslogServerPort +
            ", connectivityPollInterval=" + connectivityPollInterval +
            ", configPollInterval=" + configPollInterval +
            ", replicationsPollInterval=" + replicationsPollInterval +
            ", eventRepostingTime=" + eventRepostingTime +
            ", certExpiryThresholdDays=" + certExpiryThresholdDays +
            ", rpoViolationThreshold=" + rpoViolationThreshold +
            ", rpoViolationCountThreshold=" + rpoViolationCountThreshold +
            ", eventsBlacklist=" + eventsBlacklist +
            '}';
   }
}
