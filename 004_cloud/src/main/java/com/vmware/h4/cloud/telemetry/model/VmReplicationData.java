package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.RelationModel;
import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class VmReplicationData implements TelemetryData {
    public final String id;
    public final long rpo;
    public final boolean quiesced;

    public final String targetVdc;
    /**
     * A String rather than a boolean, so equals compares it with Objects.equals and sanitize
     * copies the text unchanged.
     */
    public final String isCompressed;
    public final long rpoViolation;
    public final long lastUpdated;
    public final boolean isReversed;
    public final boolean isPaused;
    public final boolean isMigration;
    public final String storageProfile;
    public final long storageConsumption;
    public final int instances;
    public final int pinnedInstances;
    public final String nsxType;
    public final String replicationDirection;

    /**
     * sanitize calls this link's sanitize with no null check, so a null here throws
     * NullPointerException there.
     */
    public final RelationModel vappReplicationId;
    /**
     * May be null; sanitize checks for it and keeps null in the copy.
     */
    public final RelationModel slaProfile;
    public final boolean encryptedSourceVm;
    public final String dataEngine;
    /**
     * sanitize copies actualTargetVdc unchanged, while it transforms targetVdc.
     */
    public final String actualTargetVdc;
    public final String quiesceType;
    public final String rtVmId;

    /**
     * Stores all twenty-three arguments without checks; rpo, rpoViolation, lastUpdated and
     * storageConsumption are longs.
     */
    public VmReplicationData(String id, long rpo, boolean quiesced, String targetVdc, String isCompressed,
            long rpoViolation, long lastUpdated, boolean isReversed, boolean isPaused, boolean isMigration,
            String storageProfile, long storageConsumption, int instances, int pinnedInstances, String nsxType,
            String replicationDirection, RelationModel vappReplicationId, RelationModel slaProfile, boolean encryptedSourceVm,
            String dataEngine, String actualTargetVdc, String quiesceType, String rtVmId) {
        this.id = id;
        this.rpo = rpo;
        this.quiesced = quiesced;
        this.targetVdc = targetVdc;
        this.isCompressed = isCompressed;
        this.rpoViolation = rpoViolation;
        this.lastUpdated = lastUpdated;
        this.isReversed = isReversed;
        this.isPaused = isPaused;
        this.isMigration = isMigration;
        this.storageProfile = storageProfile;
        this.storageConsumption = storageConsumption;
        this.instances = instances;
        this.pinnedInstances = pinnedInstances;
        this.nsxType = nsxType;
        this.replicationDirection = replicationDirection;
        this.vappReplicationId = vappReplicationId;
        this.slaProfile = slaProfile;
        this.encryptedSourceVm = encryptedSourceVm;
        this.dataEngine = dataEngine;
        this.actualTargetVdc = actualTargetVdc;
        this.quiesceType = quiesceType;
        this.rtVmId = rtVmId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VmReplicationData that = (VmReplicationData) o;
        // Eleven primitive fields are compared with == first, then twelve reference fields through
        // Objects.equals; the two RelationModel fields depend on RelationModel's equals.
        return rpo == that.rpo
                && quiesced == that.quiesced
                && rpoViolation == that.rpoViolation
                && lastUpdated == that.lastUpdated
                && isReversed == that.isReversed
                && isPaused == that.isPaused
                && isMigration == that.isMigration
                && storageConsumption == that.storageConsumption
                && instances == that.instances
                && pinnedInstances == that.pinnedInstances
                && encryptedSourceVm == that.encryptedSourceVm
                && Objects.equals(id, that.id)
                && Objects.equals(targetVdc, that.targetVdc)
                && Objects.equals(isCompressed, that.isCompressed)
                && Objects.equals(storageProfile, that.storageProfile)
                && Objects.equals(nsxType, that.nsxType)
                && Objects.equals(replicationDirection, that.replicationDirection)
                && Objects.equals(vappReplicationId, that.vappReplicationId)
                && Objects.equals(slaProfile, that.slaProfile)
                && Objects.equals(dataEngine, that.dataEngine)
                && Objects.equals(actualTargetVdc, that.actualTargetVdc)
                && Objects.equals(quiesceType, that.quiesceType)
                && Objects.equals(rtVmId, that.rtVmId);
    }

    @Override
    public int hashCode() {
        // Hashes the same twenty-three fields as equals; a null slaProfile hashes as null without
        // error.
        return Objects.hash(id, rpo, quiesced, targetVdc, isCompressed, rpoViolation, lastUpdated, isReversed, isPaused,
                isMigration, storageProfile, storageConsumption, instances, pinnedInstances, nsxType,
                replicationDirection, vappReplicationId, slaProfile, encryptedSourceVm, dataEngine, actualTargetVdc,
                quiesceType, rtVmId);
    }

    @Override
    public String toString() {
        return "VmReplicationData{" +
                "id='" + id + '\'' +
                ", rpo=" + rpo +
                ", quiesced=" + quiesced +
                ", targetVdc='" + targetVdc + '\'' +
                ", isCompressed='" + isCompressed + '\'' +
                ", rpoViolation=" + rpoViolation +
                ", lastUpdated=" + lastUpdated +
                ", isReversed=" + isReversed +
                ", isPaused=" + isPaused +
                ", isMigration=" + isMigration +
                ", storageProfile='" + storageProfile + '\'' +
                ", storageConsumption=" + storageConsumption +
                ", instances=" + instances +
                ", pinnedInstances=" + pinnedInstances +
                ", nsxType='" + nsxType + '\'' +
                ", replicationDirection='" + replicationDirection + '\'' +
                ", vappReplicationId=" + vappReplicationId +
                ", slaProfile=" + slaProfile +
                ", encryptedSourceVm=" + encryptedSourceVm +
                ", dataEngine='" + dataEngine + '\'' +
                ", actualTargetVdc='" + actualTargetVdc + '\'' +
                ", quiesceType='" + quiesceType + '\'' +
                ", rtVmId='" + rtVmId + '\'' +
                '}';
    }

    /**
     * Returns id; a sanitized copy returns the transformed id.
     */
    public String getModelId() {
        return id;
    }

    @Override
    public VmReplicationData sanitize(TelemetryHelper telemetryHelper) {
        // When slaProfile is null the conditional passes null and the copy has no SLA link; when
        // it is set, the copy holds slaProfile.sanitize(telemetryHelper). vappReplicationId gets
        // no such check. Arguments must stay in constructor order, since many neighbours share the
        // String or boolean type and a swap would still compile.
        return new VmReplicationData(telemetryHelper.obfuscateUuid(this.id), this.rpo, this.quiesced,
                telemetryHelper.obfuscateName(this.targetVdc), this.isCompressed, this.rpoViolation, this.lastUpdated,
                this.isReversed, this.isPaused, this.isMigration, telemetryHelper.obfuscateUuid(this.storageProfile),
                this.storageConsumption, this.instances, this.pinnedInstances, this.nsxType, this.replicationDirection,
                this.vappReplicationId.sanitize(telemetryHelper), this.slaProfile == null ? null : this.slaProfile.sanitize(telemetryHelper),
                this.encryptedSourceVm, this.dataEngine, this.actualTargetVdc, this.quiesceType, this.rtVmId);
    }
}
