/*
 * Immutable telemetry snapshot of one replication: source and destination sites, RPO and storage
 * settings, disk statistics, recovery health and source VM sizing. The constructor copies its
 * arguments one to one into public final fields. equals, hashCode and toString each cover every
 * field, so the four members must be changed together. Primitive fields always carry a value,
 * while the boxed Integer, Long and Boolean fields can be null, and the nested comparison treats
 * two nulls as equal. getModelId keys the record by its id.
 */
package com.vmware.h4.manager.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;

import java.util.Objects;

public class ReplicationData implements TelemetryData {
    public final String id;
    public final String vmName;
    public final String sourceVcId;
    public final String vmId;
    public final long rpo;
    public final boolean quiesced;
    public final String datastoreId;
    public final String destVcId;
    public final String datastoreFolder;
    public final boolean isCompressed;
    /**
     * Boxed, unlike rpo, so it can be null. equals compares it with Objects.equals, and toString
     * prints the word null.
     */
    public final Integer rpoViolation;
    public final long lastUpdated;
    public final boolean isReversed;
    public final boolean isPaused;
    public final Long storageConsumption;

    /**
     * These three counts are primitives and cannot express absence, unlike replicatedDisks and the
     * capacity bounds below, which can be null.
     */
    public final int instances;
    public final int pinnedInstances;
    public final int excludedDisks;
    public final Integer replicatedDisks;
    public final Long minDiskCapacityBytes;
    public final Long maxDiskCapacityBytes;

    public final boolean encryptedSourceVm;
    public final String sourceApplianceType;
    public final String destApplianceType;

    /**
     * A Boolean wrapper with three states, true, false or null. Reading it into a primitive
     * boolean would throw NullPointerException when it is null.
     */
    public final Boolean isMigration;

    // Recovery state
    public final String recoveryState;
    public final String overallHealth;
    public final String error;

    /**
     * All four VM sizing values are boxed, so any of them may be null independently of the others.
     */
    public final Integer srcVmCpus;
    public final Integer srcVmCoresPerSocket;
    public final Integer srcVmMem;
    public final Integer srcVmNics;
    public final String buildVersion;
    public final String quiesceType;

    // Source site instance data
    public final String sourceSiteInstanceId;
    public final String sourceSiteVcVersion;

    /**
     * Arguments are positional and many adjacent parameters share a type, such as the String run
     * from sourceApplianceType to error. Swapping two of them still compiles and silently stores
     * values in the wrong fields.
     */
    public ReplicationData(String id,
                           String vmName,
                           String sourceVcId,
                           String vmId,
                           long rpo,
                           boolean quiesced,
                           String datastoreId,
                           String destVcId,
                           String datastoreFolder,
                           boolean isCompressed,
                           Integer rpoViolation,
                           long lastUpdated,
                           boolean isReversed,
                           boolean isPaused,
                           Long storageConsumption,
                           int instances,
                           int pinnedInstances,
                           int excludedDisks,
                           Integer replicatedDisks,
                           Long minDiskCapacityBytes,
                           Long maxDiskCapacityBytes,
                           boolean encryptedSourceVm,
                           String sourceApplianceType,
                           String destApplianceType,
                           Boolean isMigration,
                           String recoveryState,
                           String overallHealth,
                           String error,
                           Integer srcVmCpus,
                           Integer srcVmCoresPerSocket,
                           Integer srcVmMem,
                           Integer srcVmNics,
                           String buildVersion,
                           String quiesceType,
                           String sourceSiteInstanceId,
                           String sourceSiteVcVersion) {
        this.id = id;
        this.vmName = vmName;
        this.sourceVcId = sourceVcId;
        this.vmId = vmId;
        this.rpo = rpo;
        this.quiesced = quiesced;
        this.datastoreId = datastoreId;
        this.destVcId = destVcId;
        this.datastoreFolder = datastoreFolder;
        this.isCompressed = isCompressed;
        this.rpoViolation = rpoViolation;
        this.lastUpdated = lastUpdated;
        this.isReversed = isReversed;
        this.isPaused = isPaused;
        this.storageConsumption = storageConsumption;
        this.instances = instances;
        this.pinnedInstances = pinnedInstances;
        this.excludedDisks = excludedDisks;
        this.replicatedDisks = replicatedDisks;
        this.minDiskCapacityBytes = minDiskCapacityBytes;
        this.maxDiskCapacityBytes = maxDiskCapacityBytes;
        this.encryptedSourceVm = encryptedSourceVm;
        this.sourceApplianceType = sourceApplianceType;
        this.destApplianceType = destApplianceType;
        this.isMigration = isMigration;
        this.recoveryState = recoveryState;
        this.overallHealth = overallHealth;
        this.error = error;
        this.srcVmCpus = srcVmCpus;
        this.srcVmCoresPerSocket = srcVmCoresPerSocket;
        this.srcVmMem = srcVmMem;
        this.srcVmNics = srcVmNics;
        this.buildVersion = buildVersion;
        this.quiesceType = quiesceType;
        this.sourceSiteInstanceId = sourceSiteInstanceId;
        this.sourceSiteVcVersion = sourceSiteVcVersion;
    }

    /**
     * String fields are wrapped in single quotes and the others are not, so a null String prints
     * as 'null' while a null Integer prints as null.
     */
    @Override
    public String toString() {
        return "ReplicationData{" +
                "id='" + id + '\'' +
                ", vmName='" + vmName + '\'' +
                ", sourceVcId='" + sourceVcId + '\'' +
                ", vmId='" + vmId + '\'' +
                ", rpo=" + rpo +
                ", quiesced=" + quiesced +
                ", datastoreId='" + datastoreId + '\'' +
                ", destVcId='" + destVcId + '\'' +
                ", datastoreFolder='" + datastoreFolder + '\'' +
                ", isCompressed=" + isCompressed +
                ", rpoViolation=" + rpoViolation +
                ", lastUpdated=" + lastUpdated +
                ", isReversed=" + isReversed +
                ", isPaused=" + isPaused +
                ", storageConsumption=" + storageConsumption +
                ", instances=" + instances +
                ", pinnedInstances=" + pinnedInstances +
                ", excludedDisks=" + excludedDisks +
                ", replicatedDisks=" + replicatedDisks +
                ", minDiskCapacityBytes=" + minDiskCapacityBytes +
                ", maxDiskCapacityBytes=" + maxDiskCapacityBytes +
                ", encryptedSourceVm=" + encryptedSourceVm +
                ", sourceApplianceType='" + sourceApplianceType + '\'' +
                ", destApplianceType='" + destApplianceType + '\'' +
                ", isMigration=" + isMigration +
                ", recoveryState='" + recoveryState + '\'' +
                ", overallHealth='" + overallHealth + '\'' +
                ", error='" + error + '\'' +
                ", srcVmCpus=" + srcVmCpus +
                ", srcVmCoresPerSocket=" + srcVmCoresPerSocket +
                ", srcVmMem=" + srcVmMem +
                ", srcVmNics=" + srcVmNics +
                ", buildVersion='" + buildVersion + '\'' +
                ", quiesceType='" + quiesceType + '\'' +
                ", sourceSiteInstanceId='" + sourceSiteInstanceId + '\'' +
                ", sourceSiteVcVersion='" + sourceSiteVcVersion + '\'' +
                '}';
    }

    /**
     * Built from the same field set as hashCode, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check makes instances of different classes unequal even when all field
        // values match.
        if (o == null || getClass() != o.getClass()) return false;
        ReplicationData that = (ReplicationData) o;
        // Primitives are compared first with ==, and these cheap checks short-circuit before the
        // Objects.equals calls. Because lastUpdated is included, two snapshots of the same
        // replication taken at 1000 and 2000 are not equal.
        return rpo == that.rpo &&
                quiesced == that.quiesced &&
                isCompressed == that.isCompressed &&
                lastUpdated == that.lastUpdated &&
                isReversed == that.isReversed &&
                isPaused == that.isPaused &&
                instances == that.instances &&
                pinnedInstances == that.pinnedInstances &&
                excludedDisks == that.excludedDisks &&
                encryptedSourceVm == that.encryptedSourceVm &&
                Objects.equals(id, that.id) &&
                Objects.equals(vmName, that.vmName) &&
                Objects.equals(sourceVcId, that.sourceVcId) &&
                Objects.equals(vmId, that.vmId) &&
                Objects.equals(datastoreId, that.datastoreId) &&
                Objects.equals(destVcId, that.destVcId) &&
                Objects.equals(datastoreFolder, that.datastoreFolder) &&
                Objects.equals(rpoViolation, that.rpoViolation) &&
                Objects.equals(storageConsumption, that.storageConsumption) &&
                Objects.equals(replicatedDisks, that.replicatedDisks) &&
                Objects.equals(minDiskCapacityBytes, that.minDiskCapacityBytes) &&
                Objects.equals(maxDiskCapacityBytes, that.maxDiskCapacityBytes) &&
                Objects.equals(sourceApplianceType, that.sourceApplianceType) &&
                Objects.equals(destApplianceType, that.destApplianceType) &&
                Objects.equals(isMigration, that.isMigration) &&
                Objects.equals(recoveryState, that.recoveryState) &&
                Objects.equals(overallHealth, that.overallHealth) &&
                Objects.equals(error, that.error) &&
                Objects.equals(srcVmCpus, that.srcVmCpus) &&
                Objects.equals(srcVmCoresPerSocket, that.srcVmCoresPerSocket) &&
                Objects.equals(srcVmMem, that.srcVmMem) &&
                Objects.equals(srcVmNics, that.srcVmNics) &&
                Objects.equals(buildVersion, that.buildVersion) &&
                Objects.equals(quiesceType, that.quiesceType) &&
                Objects.equals(sourceSiteInstanceId, that.sourceSiteInstanceId) &&
                Objects.equals(sourceSiteVcVersion, that.sourceSiteVcVersion);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the primitives and hashes the array in this order. A null entry
        // contributes 0, so a missing storageConsumption still hashes without error.
        return Objects.hash(
                id, vmName, sourceVcId, vmId, rpo, quiesced, datastoreId, destVcId, datastoreFolder,
                isCompressed, rpoViolation, lastUpdated, isReversed, isPaused, storageConsumption, instances,
                pinnedInstances, excludedDisks, replicatedDisks, minDiskCapacityBytes, maxDiskCapacityBytes,
                encryptedSourceVm, sourceApplianceType, destApplianceType, isMigration, recoveryState, overallHealth,
                error, srcVmCpus, srcVmCoresPerSocket, srcVmMem, srcVmNics, buildVersion, quiesceType,
                sourceSiteInstanceId,
                sourceSiteVcVersion);
    }

    /**
     * Returns the replication id unchanged. It is null if the constructor received null.
     */
    public String getModelId() {
        return id;
    }
}
