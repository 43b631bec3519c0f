// Stand-in for the telemetry client's resource: a typed record with an id, attributes and relations.
package com.vmware.ph.client.api.commondataformat.types;

import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;

import java.util.Arrays;

public class Resource {
    private final String type;
    private final String id;
    private final KeyValue[] attributes;
    private final RelatedResource[] relations;

    public Resource(String type, String id, KeyValue[] attributes, RelatedResource[] relations) {
        this.type = type;
        this.id = id;
        this.attributes = attributes == null ? new KeyValue[0] : attributes;
        this.relations = relations == null ? new RelatedResource[0] : relations;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public KeyValue[] getAttributes() {
        return attributes;
    }

    public RelatedResource[] getRelations() {
        return relations;
    }

    @Override
    public String toString() {
        return type + "{id=" + id + ", attributes=" + Arrays.toString(attributes) + ", relations="
                + Arrays.toString(relations) + "}";
    }

    public static class KeyValue {
        private final String key;
        private final AnyPrimitive value;

        public KeyValue(String key, AnyPrimitive value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public AnyPrimitive getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }
}
