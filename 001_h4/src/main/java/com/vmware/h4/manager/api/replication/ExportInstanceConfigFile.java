/*
 * Describes one exported configuration file as a type string and a path. Jackson builds it through
 * the annotated constructor, and equality and hashing use both fields.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class ExportInstanceConfigFile {
    public final String configType;
    public final String path;

    @JsonCreator
    public ExportInstanceConfigFile(@JsonProperty("configType") String configType,
                                    @JsonProperty("path") String path) {
        this.configType = configType;
        this.path = path;
    }

    @Override
    public String toString() {
        return "ExportInstanceConfigFile{" +
                "configType='" + configType + '\'' +
                ", path='" + path + '\'' +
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

        ExportInstanceConfigFile that = (ExportInstanceConfigFile) o;
        // Both fields must match, with null equal to null. ExportInstanceResult compares lists of
        // these, so this check decides whether two results match.
        return Objects.equals(configType, that.configType) &&
                Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configType, path);
    }
}
