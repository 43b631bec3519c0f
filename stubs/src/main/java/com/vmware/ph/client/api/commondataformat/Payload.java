// Stand-in for the telemetry client's payload: the resources to buffer and upload together.
package com.vmware.ph.client.api.commondataformat;

import com.vmware.ph.client.api.commondataformat.types.Resource;

import java.util.List;

public class Payload {
    private final List<Resource> resources;

    public Payload(List<Resource> resources) {
        this.resources = List.copyOf(resources);
    }

    public List<Resource> getResources() {
        return resources;
    }
}
