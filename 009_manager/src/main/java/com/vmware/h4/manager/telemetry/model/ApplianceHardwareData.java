/*
 * Extends the common appliance hardware record with an appliance type. The copy constructor passes
 * every base field, including id, to the full constructor, which hands all but applianceType to
 * the superclass. sanitize is overridden to hand back the record unchanged. equals and hashCode
 * add applianceType to the inherited comparison.
 */
package com.vmware.h4.manager.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class ApplianceHardwareData extends com.vmware.h4.common.telemetry.model.ApplianceHardwareData {

   public final String applianceType;

   public ApplianceHardwareData(com.vmware.h4.common.telemetry.model.ApplianceHardwareData baseData,
         String applianceType) {
      // Delegates to the full constructor, so both construction paths set fields the same way. The
      // id is copied from baseData here, not newly assigned.
      this(baseData.id,
            baseData.numberOfThreads,
            baseData.applianceUptimeSec,
            baseData.jvmTotalHeapMemoryMb,
            baseData.jvmUsedHeapMemoryMb,
            baseData.jvmCpuUsagePercent,
            baseData.jvmUptimeSec,
            baseData.systemCpuUsagePercent,
            baseData.totalPhysicalMemoryMb,
            baseData.usedPhysicalMemoryPercent,
            baseData.totalRootDirSpaceMb,
            baseData.usedRootDirSpacePercent,
            baseData.totalTmpDirSpaceMb,
            baseData.usedTmpDirSpacePercent,
            baseData.nics,
            applianceType);
   }

   public ApplianceHardwareData(String id, int numberOfThreads, double applianceUptimeSec,
         long jvmTotalHeapMemoryMb, long jvmUsedHeapMemoryMb, double jvmCpuUsagePercent,
         long jvmUptimeSec, double systemCpuUsagePercent, long totalPhysicalMemoryMb,
         double usedPhysicalMemoryPercent, long totalRootDirSpaceMb,
         double usedRootDirSpacePercent, long totalTmpDirSpaceMb, double usedTmpDirSpacePercent,
         int nics, String applianceType) {
      super(id, numberOfThreads, applianceUptimeSec, jvmTotalHeapMemoryMb, jvmUsedHeapMemoryMb, jvmCpuUsagePercent,
            jvmUptimeSec, systemCpuUsagePercent, totalPhysicalMemoryMb, usedPhysicalMemoryPercent, totalRootDirSpaceMb,
            usedRootDirSpacePercent, totalTmpDirSpaceMb, usedTmpDirSpacePercent, nics);
      this.applianceType = applianceType;
   }

   @Override
   public com.vmware.h4.common.telemetry.model.ApplianceHardwareData sanitize(TelemetryHelper helper) {
      // Returns this same instance with no changes and ignores the helper.
      return this;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // Requires the same runtime class and equal inherited fields; applianceType is then compared
      // with Objects.equals, which treats two nulls as equal.
      if (!super.equals(o)) return false;
      ApplianceHardwareData that = (ApplianceHardwareData) o;
      return Objects.equals(applianceType, that.applianceType);
   }

   @Override
   public int hashCode() {
      // Combines the inherited hash with applianceType, matching what equals compares.
      return Objects.hash(super.hashCode(), applianceType);
   }

   @Override
   public String toString() {
      // Prints every field, including the inherited ones, for logging.
      return "ApplianceHardwareData{" +
            "id='" + id + '\'' +
            ", numberOfThreads=" + numberOfThreads +
            ", applianceUptimeSec=" + applianceUptimeSec +
            ", jvmTotalHeapMemoryMb=" + jvmTotalHeapMemoryMb +
            ", jvmUsedHeapMemoryMb=" + jvmUsedHeapMemoryMb +
            ", jvmCpuUsagePercent=" + jvmCpuUsagePercent +
            ", jvmUptimeSec=" + jvmUptimeSec +
            ", systemCpuUsagePercent=" + systemCpuUsagePercent +
            ", totalPhysicalMemoryMb=" + totalPhysicalMemoryMb +
            ", usedPhysicalMemoryPercent=" + usedPhysicalMemoryPercent +
            ", totalRootDirSpaceMb=" + totalRootDirSpaceMb +
            ", usedRootDirSpacePercent=" + usedRootDirSpacePercent +
            ", totalTmpDirSpaceMb=" + totalTmpDirSpaceMb +
            ", usedTmpDirSpacePercent=" + usedTmpDirSpacePercent +
            ", nics=" + nics +
            ", applianceType='" + applianceType + '\'' +
            '}';
   }
}
