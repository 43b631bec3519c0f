/*
 * Returns what an instance export produced: a list of ExportInstanceConfigFile entries and a map
 * from an integer key to a string for the disks. Jackson binds both through the annotated
 * constructor.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Exported information about an instance, including the instance metadata files and instance disks.
 */
public class ExportInstanceResult {
    public final List<ExportInstanceConfigFile> configFilesInfo;
    /**
     * JSON object keys are strings, so Jackson parses each key into an Integer when reading, and a
     * key that isn't a number makes deserialization fail.
     */
    public final Map<Integer, String> disksInfo;


    @JsonCreator
    public ExportInstanceResult(
            @JsonProperty("configFilesInfo") List<ExportInstanceConfigFile> configFilesInfo,
            @JsonProperty("disksInfo") Map<Integer, String> disksInfo) {
        this.configFilesInfo = configFilesInfo;
        this.disksInfo = disksInfo;
    }

    @Override
    public String toString() {
        return "ExportInstanceResult{" +
                "configFilesInfo=" + configFilesInfo +
                ", disksInfo=" + disksInfo +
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

        ExportInstanceResult that = (ExportInstanceResult) o;
        // List equality depends on order while map equality doesn't. Two results with the same
        // config files in a different order are therefore not equal.
        return Objects.equals(configFilesInfo, that.configFilesInfo) &&
                Objects.equals(disksInfo, that.disksInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configFilesInfo, disksInfo);
    }
}
