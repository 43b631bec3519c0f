/*
 * Carries the inputs for an instance export: the instance id, a datastore id and a datastore
 * folder. Jackson builds it through the annotated constructor, and equality and hashing use all
 * three fields.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

public class ExportInstanceSettings {
    /**
     * The NotNull constraints act only when a Bean Validation validator checks the object; the
     * constructor itself stores nulls without complaint.
     */
    @NotNull
    public final String instanceId;
    @NotNull
    public final String datastoreId;
    @NotNull
    public final String datastoreFolder;


    /**
     * Jackson passes null for any property missing from the JSON, so an incomplete request still
     * builds and is caught only if validation runs.
     */
    @JsonCreator
    public ExportInstanceSettings(@JsonProperty("instanceId") String instanceId,
                                  @JsonProperty("datastoreId") String datastoreId,
                                  @JsonProperty("datastoreFolder") String datastoreFolder) {
        this.instanceId = instanceId;
        this.datastoreId = datastoreId;
        this.datastoreFolder = datastoreFolder;
    }

    @Override
    public String toString() {
        return "ExportInstanceSettings{" +
                "instanceId='" + instanceId + '\'' +
                ", datastoreId='" + datastoreId + '\'' +
                ", datastoreFolder='" + datastoreFolder + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ExportInstanceSettings that = (ExportInstanceSettings) o;
        return Objects.equals(instanceId, that.instanceId) &&
                Objects.equals(datastoreId, that.datastoreId) &&
                Objects.equals(datastoreFolder, that.datastoreFolder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(instanceId, datastoreId, datastoreFolder);
    }
}
