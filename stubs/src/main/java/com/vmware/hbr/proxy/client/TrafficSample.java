// Stand-in for the traffic proxy's traffic sample: the bytes that passed for one label.
package com.vmware.hbr.proxy.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TrafficSample {
    public final String label;
    public final long bytes;

    @JsonCreator
    public TrafficSample(@JsonProperty("label") String label, @JsonProperty("bytes") long bytes) {
        this.label = label;
        this.bytes = bytes;
    }
}
