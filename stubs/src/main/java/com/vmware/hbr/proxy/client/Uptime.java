// Stand-in for the traffic proxy's answer to GET /: how long it has been up.
package com.vmware.hbr.proxy.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Uptime {
    public final long uptime;

    @JsonCreator
    public Uptime(@JsonProperty("uptime") long uptime) {
        this.uptime = uptime;
    }
}
