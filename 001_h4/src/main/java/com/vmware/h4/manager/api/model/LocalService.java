package com.vmware.h4.manager.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable value read from JSON. All four fields take part in equals and hashCode.
 */
public class LocalService {

    public final boolean isManager;

    /**
     * May be null. equals and hashCode go through Objects, so two null UUIDs count as equal.
     */
    public final UUID instanceUuid;

    public final String address;

    /**
     * Primitive, so a JSON payload without port gives 0, and one without isManager gives false.
     */
    public final int port;

    /**
     * Ctor.
     *
     * @param isManager
     *    boolean value indicating whether the local service is Manager
     * @param instanceUuid
     *    The current manager instance UUID
     * @param address
     *    The address on which the service is running
     * @param port
     *    The port on which the service is running
     */
    @JsonCreator
    public LocalService(@JsonProperty("isManager") boolean isManager,
                        @JsonProperty("instanceUuid") UUID instanceUuid,
                        @JsonProperty("address") String address,
                        @JsonProperty("port") int port) {

        this.isManager = isManager;
        this.instanceUuid = instanceUuid;
        this.address = address;
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LocalService that = (LocalService) o;
        return isManager == that.isManager &&
            port == that.port &&
            Objects.equals(instanceUuid, that.instanceUuid) &&
            Objects.equals(address, that.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isManager, instanceUuid, address, port);
    }

    @Override
    public String toString() {
        return "LocalService{" +
            "isManager=" + isManager +
            ", instanceUuid=" + instanceUuid +
            ", address='" + address + '\'' +
            ", port=" + port +
            '}';
    }
}
