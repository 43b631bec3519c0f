package com.vmware.h4.manager.api.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * Summary of migrations executed on replications in a period.
 */
@Since("4.6")
public class MigrationSummaryData {
    /**
     * Total number of new migrations in the time frame.
     */
    public final long newMigrations;

    /**
     * Total number of deleted migrations in the time frame.
     */
    public final long deletedMigrations;

    /**
     * Total number of migrations completed.
     */
    public final long migrated;

    /**
     * Total number of active migrations.
     */
    public final long activeMigrations;

    /**
     * Constructs a new {@link MigrationSummaryData}
     *
     * @param newMigrations Total number of new migrations
     * @param deletedMigrations Total number of deleted migrations
     * @param migrated Total number of migrations completed
     * @param activeMigrations Total number of active migrations
     */
    @JsonCreator
    public MigrationSummaryData(@JsonProperty("newMigrations") long newMigrations,
                                @JsonProperty("deletedMigrations") long deletedMigrations,
                                @JsonProperty("migrated") long migrated,
                                @JsonProperty("activeMigrations") long activeMigrations) {
        // All four counts are primitives, so a property missing from the JSON or given as null
        // becomes 0 by default in Jackson. A reported 0 cannot tell "none" from "not sent".
        this.newMigrations = newMigrations;
        this.deletedMigrations = deletedMigrations;
        this.migrated = migrated;
        this.activeMigrations = activeMigrations;
    }

    /**
     * Compares the four counts. getClass() keeps subclass instances unequal to this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MigrationSummaryData that = (MigrationSummaryData) o;
        return newMigrations == that.newMigrations &&
               deletedMigrations == that.deletedMigrations &&
               migrated == that.migrated &&
               activeMigrations == that.activeMigrations;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes each long. Keep this field list the same as in equals.
        return Objects.hash(newMigrations, deletedMigrations, migrated, activeMigrations);
    }

    @Override
    public String toString() {
        // The output is labelled MigrationSummaryReport, not the class name.
        return "MigrationSummaryReport [newMigrations=" + newMigrations + ", deletedMigrations=" + deletedMigrations
                + ", migrated=" + migrated + ", activeMigrations=" + activeMigrations + "]";
    }
}
