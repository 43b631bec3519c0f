/*
 * Immutable value describing where a VM was placed. It holds datastore, server, VM, placement
 * object and storage profile identifiers, plus a list of per-disk placements that each carry their
 * own datastore and policy. Values are compared field by field, so two results with the same ids
 * and the same disks in the same order are equal. Callers that have already built a result can
 * attach or replace the disk list through withDisks, which leaves every other field unchanged.
 */
package com.vmware.h4.cloud.model;

import java.util.List;
import java.util.Objects;

public class ReservationResult {
    public final String datastoreId;
    public final String datastoreMoref;
    public final String vimServerId;
    public final String vimServerUuid;
    public final String vmMoref;
    public final String vcdPlacementObjectId;
    public final String storageProfileId;
    /**
     * Stored exactly as passed in, including null. Equality and hashing depend on its element
     * order.
     */
    public final List<DiskPlacement> diskPlacements;

    public ReservationResult(
            String datastoreId,
            String datastoreMoref,
            String vimServerId,
            String vimServerUuid,
            String vmMoref,
            String vcdPlacementObjectId,
            String storageProfileId,
            List<DiskPlacement> diskPlacements) {
        this.datastoreId = datastoreId;
        this.datastoreMoref = datastoreMoref;
        this.vimServerId = vimServerId;
        this.vimServerUuid = vimServerUuid;
        this.vmMoref = vmMoref;
        this.vcdPlacementObjectId = vcdPlacementObjectId;
        this.storageProfileId = storageProfileId;
        this.diskPlacements = diskPlacements;
    }

    @Override
    public String toString() {
        return "ReservationResult{" +
                "datastoreId='" + datastoreId + '\'' +
                ", datastoreMoref='" + datastoreMoref + '\'' +
                ", vimServerId='" + vimServerId + '\'' +
                ", vimServerUuid='" + vimServerUuid + '\'' +
                ", vmMoref='" + vmMoref + '\'' +
                ", vcdPlacementObjectId='" + vcdPlacementObjectId + '\'' +
                ", storageProfileId='" + storageProfileId + '\'' +
                ", diskPlacements=" + diskPlacements +
                '}';
    }

    /**
     * Builds a new result that keeps all seven identifier fields of this one and swaps in the
     * given disk list. The receiver is left unchanged, so a result can be reused as a template for
     * several disk layouts.
     */
    public ReservationResult withDisks(final List<DiskPlacement> diskPlacements) {
        return new ReservationResult(
                this.datastoreId,
                this.datastoreMoref,
                this.vimServerId,
                this.vimServerUuid,
                this.vmMoref,
                this.vcdPlacementObjectId,
                this.storageProfileId,
                diskPlacements);
    }

    /**
     * Placement of a single disk, identified by uuid and diskKey. It has its own datastore and
     * policy, which can differ from the VM-level datastore and storage profile.
     */
    public static class DiskPlacement {
        public final String uuid;
        public final int diskKey;
        public final String diskName;
        public final String datastoreId;
        public final String datastoreMoId;
        public final String policyId;

        public DiskPlacement(String uuid, int diskKey, String diskName, String datastoreId, String datastoreMoId, String policyId) {
            this.uuid = uuid;
            this.diskKey = diskKey;
            this.diskName = diskName;
            this.datastoreId = datastoreId;
            this.datastoreMoId = datastoreMoId;
            this.policyId = policyId;
        }

        @Override
        public String toString() {
            return "DiskPlacement{" +
                    "uuid='" + uuid + '\'' +
                    ", diskKey=" + diskKey +
                    ", diskName='" + diskName + '\'' +
                    ", datastoreId='" + datastoreId + '\'' +
                    ", datastoreMoId='" + datastoreMoId + '\'' +
                    ", policyId='" + policyId + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DiskPlacement that = (DiskPlacement) o;
            // The primitive diskKey is compared first with ==. The string fields go through
            // Objects.equals, so two nulls count as equal.
            return diskKey == that.diskKey &&
                    Objects.equals(uuid, that.uuid) &&
                    Objects.equals(diskName, that.diskName) &&
                    Objects.equals(datastoreId, that.datastoreId) &&
                    Objects.equals(datastoreMoId, that.datastoreMoId) &&
                    Objects.equals(policyId, that.policyId);
        }

        @Override
        public int hashCode() {
            // Uses the same six fields as equals, which keeps equal placements in the same hash
            // bucket.
            return Objects.hash(uuid, diskKey, diskName, datastoreId, datastoreMoId, policyId);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReservationResult that = (ReservationResult) o;
        // Compares diskPlacements through List.equals, which is element-wise and order-sensitive.
        // The lists [a, b] and [b, a] therefore make two otherwise identical results unequal.
        return Objects.equals(datastoreId, that.datastoreId) &&
                Objects.equals(datastoreMoref, that.datastoreMoref) &&
                Objects.equals(vimServerId, that.vimServerId) &&
                Objects.equals(vimServerUuid, that.vimServerUuid) &&
                Objects.equals(vmMoref, that.vmMoref) &&
                Objects.equals(vcdPlacementObjectId, that.vcdPlacementObjectId) &&
                Objects.equals(storageProfileId, that.storageProfileId) &&
                Objects.equals(diskPlacements, that.diskPlacements);
    }

    @Override
    public int hashCode() {
        // Hashes all eight fields, so the hash also depends on disk order.
        return Objects.hash(datastoreId, datastoreMoref, vimServerId, vimServerUuid, vmMoref, vcdPlacementObjectId, storageProfileId, diskPlacements);
    }
}
