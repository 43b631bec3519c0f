package com.vmware.h4.common.telemetry;

import java.util.Objects;

/**
 * A reference from one telemetry model to another, by the other model's id. BaseTelemetryService
 * sends a field of this type as a relation ("<field>__fk") instead of an attribute.
 */
public class RelationModel implements TelemetryData {
    public final String id;

    public RelationModel(String id) {
        this.id = id;
    }

    @Override
    public String getModelId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(id, ((RelationModel) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "RelationModel{id='" + id + "'}";
    }

    /**
     * The referenced id passes through the helper like the id of the model it points to.
     */
    @Override
    public RelationModel sanitize(TelemetryHelper helper) {
        return new RelationModel(helper.obfuscateUuid(id));
    }
}
