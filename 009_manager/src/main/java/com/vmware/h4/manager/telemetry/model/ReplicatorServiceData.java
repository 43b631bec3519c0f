/*
 * Extends the shared replicator service telemetry record with fields seen by the manager: whether
 * the service is embedded, its incoming protection and migration counts, a description and an
 * owner. The base constructor runs first with the common fields, then the new fields are set.
 * equals and hashCode combine the base result with the new fields, and toString prints both sets.
 * sanitize returns the instance unchanged.
 */
package com.vmware.h4.manager.telemetry.model;

import com.vmware.h4.common.telemetry.RelationModel;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

/**
 * The superclass has the same simple name, so it is written fully qualified. Inside this file, the
 * bare name ReplicatorServiceData means this subclass.
 */
public class ReplicatorServiceData extends com.vmware.h4.common.telemetry.model.ReplicatorServiceData {
    public final boolean isEmbedded;
    public final long incomingProtections;
    public final long incomingMigrations;
    public final String description;
    public final String owner;

    public ReplicatorServiceData(String id,
                                 String site,
                                 String apiUrl,
                                 String apiVersion,
                                 boolean isInMaintenanceMode,
                                 boolean isOnline,
                                 RelationModel managerId,
                                 String actualSite,
                                 boolean isOnprem,
                                 boolean isEmbedded,
                                 long incomingProtections,
                                 long incomingMigrations,
                                 String description,
                                 String owner) {
        // Java requires super first, so the inherited fields such as id and site are set before
        // the subclass fields below.
        super(id, site, apiUrl, apiVersion, isInMaintenanceMode, isOnline, managerId, actualSite, isOnprem);
        this.isEmbedded = isEmbedded;
        this.incomingProtections = incomingProtections;
        this.incomingMigrations = incomingMigrations;
        this.description = description;
        this.owner = owner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The class check runs before super.equals, so the cast below always sees an object of
        // this exact class.
        if (!super.equals(o)) return false;
        ReplicatorServiceData that = (ReplicatorServiceData) o;
        return isEmbedded == that.isEmbedded &&
                incomingProtections == that.incomingProtections &&
                incomingMigrations == that.incomingMigrations &&
                Objects.equals(description, that.description) &&
                Objects.equals(owner, that.owner);
    }

    @Override
    public int hashCode() {
        // Feeds the base hash in as one more value, so objects that are equal under both equals
        // checks get equal hashes.
        return Objects.hash(super.hashCode(), isEmbedded, incomingProtections, incomingMigrations, description, owner);
    }

    @Override
    public String toString() {
        // Prints the subclass fields first, then the inherited ones read straight from the base
        // class fields.
        return "ReplicatorServiceData{" +
                "isEmbedded=" + isEmbedded +
                ", incomingProtections=" + incomingProtections +
                ", incomingMigrations=" + incomingMigrations +
                ", description='" + description + '\'' +
                ", owner='" + owner + '\'' +
                ", id='" + id + '\'' +
                ", site='" + site + '\'' +
                ", apiUrl='" + apiUrl + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", isInMaintenanceMode=" + isInMaintenanceMode +
                ", isOnline=" + isOnline +
                ", managerId=" + managerId +
                ", actualSite='" + actualSite + '\'' +
                ", isOnprem=" + isOnprem +
                '}';
    }

    public String getModelId() {
        return id;
    }

    /**
     * Returns this, with no copy and no changes, so every field, owner and description included,
     * stays exactly as constructed.
     */
    @Override
    public ReplicatorServiceData sanitize(TelemetryHelper helper) {
        return this;
    }
}
