package com.vmware.h4.replicator.api.autoedge;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * A network of the vCenter inventory: its managed object id, name and type (the managed object
 * type, e.g. "DistributedVirtualPortgroup"), and for distributed port groups their VLAN config
 * (null for other networks).
 */
@Since("4.2")
public class VcInventoryNetwork {
    public final String id;
    public final String name;
    public final String type;
    public final VcInventoryNetworkConfig config;

    @JsonCreator
    public VcInventoryNetwork(@JsonProperty("id") String id,
                              @JsonProperty("name") String name,
                              @JsonProperty("type") String type,
                              @JsonProperty("config") VcInventoryNetworkConfig config) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.config = config;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VcInventoryNetwork that = (VcInventoryNetwork) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(type, that.type)
                && Objects.equals(config, that.config);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, type, config);
    }

    @Override
    public String toString() {
        return "VcInventoryNetwork{id=" + id + ", name=" + name + ", type=" + type + ", config=" + config + "}";
    }
}
