package com.vmware.h4.replicator.api.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * API key of a monitoring session with a cloud site, sent by the cloud in the X-VCAV-Auth header.
 */
public class MonitoringSession {
    public final String apiKey;

    @JsonCreator
    public MonitoringSession(@JsonProperty("apiKey") String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(apiKey, ((MonitoringSession) o).apiKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(apiKey);
    }

    /**
     * The key is a credential and is left out.
     */
    @Override
    public String toString() {
        return "MonitoringSession{}";
    }
}
