/*
 * Holds one immutable snapshot of a cloud service's settings and counters for telemetry. It covers
 * build details, replicator and peer counts, event-channel and data-engine switches, and version
 * strings for related products. The constructor sets all 22 fields once, and equals, hashCode and
 * toString each cover all of them. sanitize returns a new copy in which only id and managerId are
 * altered, through TelemetryHelper and RelationModel.sanitize. getModelId exposes id as the
 * record's key.
 */
package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.RelationModel;
import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class CloudServiceData implements TelemetryData {
    public final String id;
    public final String buildVersion;
    public final long buildDate;
    public final int offlineManagerReplicators;
    public final int onlineManagerReplicators;
    public final int numberOfPeers;
    public final String vcdApiVersion;
    public final boolean vcdEventsEnabled;
    public final boolean syslogEventsEnabled;
    public final boolean emailEventsEnabled;
    public final int numberOfOrgsWithVcdEventsEnabled;
    public final int numberOfOrgsWithEmailEventsEnabled;
    public final String vcdCeipId;
    /**
     * Link to the manager this record belongs to. sanitize dereferences it without a null check,
     * so it must be non-null by the time sanitize runs or a NullPointerException follows.
     */
    public final RelationModel managerId;
    public final boolean h4dmDataEngineEnabled;
    public final boolean hbrsrvDataEngineEnabled;

    public final boolean isCombined;
    public final String vcVersion;
    public final String nsxvVersion;
    public final String nsxtVersion;
    public final String vcCeipId;
    public final String actualId;

    /**
     * Arguments are positional, and many neighbours share a type: offlineManagerReplicators,
     * onlineManagerReplicators and numberOfPeers are all int, and the three event switches are all
     * boolean. Swapping two of them still compiles, so call sites must follow this exact order.
     */
    public CloudServiceData(String id, String buildVersion, long buildDate, int offlineManagerReplicators, int onlineManagerReplicators, int numberOfPeers, String vcdApiVersion, boolean vcdEventsEnabled, boolean syslogEventsEnabled, boolean emailEventsEnabled, int numberOfOrgsWithVcdEventsEnabled, int numberOfOrgsWithEmailEventsEnabled, String vcdCeipId, RelationModel managerId, boolean h4dmDataEngineEnabled, boolean hbrsrvDataEngineEnabled, boolean isCombined, String vcVersion, String nsxvVersion, String nsxtVersion, String vcCeipId, String actualId) {
        this.id = id;
        this.buildVersion = buildVersion;
        this.buildDate = buildDate;
        this.offlineManagerReplicators = offlineManagerReplicators;
        this.onlineManagerReplicators = onlineManagerReplicators;
        this.numberOfPeers = numberOfPeers;
        this.vcdApiVersion = vcdApiVersion;
        this.vcdEventsEnabled = vcdEventsEnabled;
        this.syslogEventsEnabled = syslogEventsEnabled;
        this.emailEventsEnabled = emailEventsEnabled;
        this.numberOfOrgsWithVcdEventsEnabled = numberOfOrgsWithVcdEventsEnabled;
        this.numberOfOrgsWithEmailEventsEnabled = numberOfOrgsWithEmailEventsEnabled;
        this.vcdCeipId = vcdCeipId;
        this.managerId = managerId;
        this.h4dmDataEngineEnabled = h4dmDataEngineEnabled;
        this.hbrsrvDataEngineEnabled = hbrsrvDataEngineEnabled;
        this.isCombined = isCombined;
        this.vcVersion = vcVersion;
        this.nsxvVersion = nsxvVersion;
        this.nsxtVersion = nsxtVersion;
        this.vcCeipId = vcCeipId;
        this.actualId = actualId;
    }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CloudServiceData that = (CloudServiceData) o;
      // Primitive fields are compared with ==, and reference fields with Objects.equals, which
      // treats two nulls as equal. The booleans handed to Objects.equals are autoboxed and give
      // the same result as == would.
      return buildDate == that.buildDate &&
              offlineManagerReplicators == that.offlineManagerReplicators &&
              onlineManagerReplicators == that.onlineManagerReplicators &&
              numberOfPeers == that.numberOfPeers &&
              vcdEventsEnabled == that.vcdEventsEnabled &&
              syslogEventsEnabled == that.syslogEventsEnabled &&
              emailEventsEnabled == that.emailEventsEnabled &&
              numberOfOrgsWithVcdEventsEnabled == that.numberOfOrgsWithVcdEventsEnabled &&
              numberOfOrgsWithEmailEventsEnabled == that.numberOfOrgsWithEmailEventsEnabled &&
              Objects.equals(id, that.id) &&
              Objects.equals(buildVersion, that.buildVersion) &&
              Objects.equals(vcdApiVersion, that.vcdApiVersion) &&
              Objects.equals(vcdCeipId, that.vcdCeipId) &&
              Objects.equals(managerId, that.managerId) &&
              Objects.equals(h4dmDataEngineEnabled, that.h4dmDataEngineEnabled) &&
              Objects.equals(hbrsrvDataEngineEnabled, that.hbrsrvDataEngineEnabled) &&
              Objects.equals(isCombined, that.isCombined) &&
              Objects.equals(vcVersion, that.vcVersion) &&
              Objects.equals(nsxvVersion, that.nsxvVersion) &&
              Objects.equals(nsxtVersion, that.nsxtVersion) &&
              Objects.equals(vcCeipId, that.vcCeipId) &&
              Objects.equals(actualId, that.actualId);
   }

   @Override
   public int hashCode() {
      // Hashes the same 22 fields that equals compares. A field added to one must be added to the
      // other, or equal objects could hash differently.
      return Objects.hash(id, buildVersion, buildDate, offlineManagerReplicators, onlineManagerReplicators, numberOfPeers, vcdApiVersion, vcdEventsEnabled, syslogEventsEnabled, emailEventsEnabled, numberOfOrgsWithVcdEventsEnabled, numberOfOrgsWithEmailEventsEnabled, vcdCeipId, managerId, h4dmDataEngineEnabled, hbrsrvDataEngineEnabled, isCombined, vcVersion, nsxvVersion, nsxtVersion, vcCeipId, actualId);
   }

   @Override
   public String toString() {
      return "CloudServiceData{" +
              "id='" + id + '\'' +
              ", buildVersion='" + buildVersion + '\'' +
              ", buildDate=" + buildDate +
              ", offlineManagerReplicators=" + offlineManagerReplicators +
              ", onlineManagerReplicators=" + onlineManagerReplicators +
              ", numberOfPeers=" + numberOfPeers +
              ", vcdApiVersion='" + vcdApiVersion + '\'' +
              ", vcdEventsEnabled=" + vcdEventsEnabled +
              ", syslogEventsEnabled=" + syslogEventsEnabled +
              ", emailEventsEnabled=" + emailEventsEnabled +
              ", numberOfOrgsWithVcdEventsEnabled=" + numberOfOrgsWithVcdEventsEnabled +
              ", numberOfOrgsWithEmailEventsEnabled=" + numberOfOrgsWithEmailEventsEnabled +
              ", vcdCeipId='" + vcdCeipId + '\'' +
              ", managerId=" + managerId +
              ", h4dmDataEngineEnabled=" + h4dmDataEngineEnabled +
              ", hbrsrvDataEngineEnabled=" + hbrsrvDataEngineEnabled +
              ", isCombined=" + isCombined +
              ", vcVersion=" + vcVersion +
              ", nsxvVersion=" + nsxvVersion +
              ", nsxtVersion=" + nsxtVersion +
              ", vcCeipId=" + vcCeipId +
              ", actualId=" + actualId +
              '}';
   }

   /**
    * Returns id as stored, so on a sanitized copy it yields the helper's output for the original
    * id rather than the original.
    */
   public String getModelId() {
      return id;
   }

   @Override
   public CloudServiceData sanitize(TelemetryHelper telemetryHelper) {
      return new CloudServiceData(
             telemetryHelper.obfuscateUuid(this.id),
             this.buildVersion,
             this.buildDate,
             this.offlineManagerReplicators,
             this.onlineManagerReplicators,
             this.numberOfPeers,
             this.vcdApiVersion,
             this.vcdEventsEnabled,
             this.syslogEventsEnabled,
             this.emailEventsEnabled,
             this.numberOfOrgsWithVcdEventsEnabled,
             this.numberOfOrgsWithEmailEventsEnabled,
             this.vcdCeipId,
             this.managerId.sanitize(telemetryHelper),
             this.h4dmDataEngineEnabled,
             this.hbrsrvDataEngineEnabled,
             this.isCombined,
             this.vcVersion,
             this.nsxvVersion,
             this.nsxtVersion,
             this.vcCeipId,
             this.actualId
      );
   }
}
