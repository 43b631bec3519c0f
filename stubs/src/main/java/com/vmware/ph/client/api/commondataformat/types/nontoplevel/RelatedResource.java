// Stand-in for the telemetry client's relation of a resource to another one, by relation name and id.
package com.vmware.ph.client.api.commondataformat.types.nontoplevel;

public class RelatedResource {
    private final String name;
    private final String id;

    public RelatedResource(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name + "=" + id;
    }
}
