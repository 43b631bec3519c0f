/*
 * A snapshot of appliance and JVM resource figures for telemetry: thread count, uptimes, heap,
 * CPU, physical memory, root and tmp directory space and NIC count, all passed in by the caller
 * along with an id. Every field is final, so the object cannot change after construction, and
 * sanitize builds a replacement copy instead of editing in place. equals and hashCode handle
 * doubles through Double.compare and boxed Double hashing, which keeps the two consistent.
 */
package com.vmware.h4.common.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class ApplianceHardwareData implements TelemetryData {
    /**
     * The caller supplies the id rather than the class generating it, so two snapshots with the
     * same id and the same figures are equal.
     */
    public final String id;
    public final int numberOfThreads;
    /**
     * The units Mb, Sec and Percent are carried only by the field names. The constructor stores
     * each value as given, with no conversion or range check, so a percentage of 150 or a negative
     * size is kept as is.
     */
    public final double applianceUptimeSec;
    public final long jvmTotalHeapMemoryMb;
    public final long jvmUsedHeapMemoryMb;
    public final double jvmCpuUsagePercent;
    public final long jvmUptimeSec;
    public final double systemCpuUsagePercent;
    public final long totalPhysicalMemoryMb;
    public final double usedPhysicalMemoryPercent;
    public final long totalRootDirSpaceMb;
    public final double usedRootDirSpacePercent;
    public final long totalTmpDirSpaceMb;
    public final double usedTmpDirSpacePercent;
    public final int nics;

    /**
     * The parameters mix int, long and double, and some neighbours share a type, such as
     * jvmTotalHeapMemoryMb and jvmUsedHeapMemoryMb, both long. Transposing such a pair compiles
     * silently and stores the figures in the wrong fields.
     */
    public ApplianceHardwareData(String id, int numberOfThreads,
               double applianceUptimeSec, long jvmTotalHeapMemoryMb, long jvmUsedHeapMemoryMb,
               double jvmCpuUsagePercent, long jvmUptimeSec, double systemCpuUsagePercent, long totalPhysicalMemoryMb,
               double usedPhysicalMemoryPercent, long totalRootDirSpaceMb, double usedRootDirSpacePercent,
               long totalTmpDirSpaceMb, double usedTmpDirSpacePercent, int nics) {
        this.id = id;
        this.numberOfThreads = numberOfThreads;
        this.applianceUptimeSec = applianceUptimeSec;
        this.jvmTotalHeapMemoryMb = jvmTotalHeapMemoryMb;
        this.jvmUsedHeapMemoryMb = jvmUsedHeapMemoryMb;
        this.jvmCpuUsagePercent = jvmCpuUsagePercent;
        this.jvmUptimeSec = jvmUptimeSec;
        this.systemCpuUsagePercent = systemCpuUsagePercent;
        this.totalPhysicalMemoryMb = totalPhysicalMemoryMb;
        this.usedPhysicalMemoryPercent = usedPhysicalMemoryPercent;
        this.totalRootDirSpaceMb = totalRootDirSpaceMb;
        this.usedRootDirSpacePercent = usedRootDirSpacePercent;
        this.totalTmpDirSpaceMb = totalTmpDirSpaceMb;
        this.usedTmpDirSpacePercent = usedTmpDirSpacePercent;
        this.nics = nics;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApplianceHardwareData that = (ApplianceHardwareData) o;
        // Doubles are compared with Double.compare rather than ==, so NaN equals NaN and 0.0
        // differs from -0.0. For example, two snapshots with jvmCpuUsagePercent both NaN and all
        // else equal compare equal, which == would reject.
        return numberOfThreads == that.numberOfThreads &&
                Double.compare(that.applianceUptimeSec, applianceUptimeSec) == 0 &&
                jvmTotalHeapMemoryMb == that.jvmTotalHeapMemoryMb &&
                jvmUsedHeapMemoryMb == that.jvmUsedHeapMemoryMb &&
                Double.compare(that.jvmCpuUsagePercent, jvmCpuUsagePercent) == 0 &&
                jvmUptimeSec == that.jvmUptimeSec &&
                Double.compare(that.systemCpuUsagePercent, systemCpuUsagePercent) == 0 &&
                totalPhysicalMemoryMb == that.totalPhysicalMemoryMb &&
                Double.compare(that.usedPhysicalMemoryPercent, usedPhysicalMemoryPercent) == 0 &&
                totalRootDirSpaceMb == that.totalRootDirSpaceMb &&
                Double.compare(that.usedRootDirSpacePercent, usedRootDirSpacePercent) == 0 &&
                totalTmpDirSpaceMb == that.totalTmpDirSpaceMb &&
                Double.compare(that.usedTmpDirSpacePercent, usedTmpDirSpacePercent) == 0 &&
                nics == that.nics &&
                Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes each double to Double, whose hashCode follows the same bit-level rule
        // as Double.compare, so objects that are equal under equals always hash alike.
        return Objects.hash(id,
                numberOfThreads,
                applianceUptimeSec,
                jvmTotalHeapMemoryMb,
                jvmUsedHeapMemoryMb,
                jvmCpuUsagePercent,
                jvmUptimeSec,
                systemCpuUsagePercent,
                totalPhysicalMemoryMb,
                usedPhysicalMemoryPercent,
                totalRootDirSpaceMb,
                usedRootDirSpacePercent,
                totalTmpDirSpaceMb,
                usedTmpDirSpacePercent,
                nics);
    }

    @Override
    public String toString() {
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
                '}';
    }

    @Override
    public String getModelId() {
        return id;
    }

    /**
     * Builds a new instance in which only id goes through the helper's UUID method. Every numeric
     * figure is copied unchanged, and the receiver is left as it was.
     */
    @Override
    public ApplianceHardwareData sanitize(final TelemetryHelper telemetryHelper) {
        // The arguments are positional and must match the constructor's order exactly. A new
        // constructor parameter has to be added here as well, in the same position.
        return new ApplianceHardwareData(
            telemetryHelper.obfuscateUuid(id),
            numberOfThreads,
            applianceUptimeSec,
            jvmTotalHeapMemoryMb,
            jvmUsedHeapMemoryMb,
            jvmCpuUsagePercent,
            jvmUptimeSec,
            systemCpuUsagePercent,
            totalPhysicalMemoryMb,
            usedPhysicalMemoryPercent,
            totalRootDirSpaceMb,
            usedRootDirSpacePercent,
            totalTmpDirSpaceMb,
            usedTmpDirSpacePercent,
            nics
        );
    }
}
