// Stand-in for the appliance management library's host name body.
package com.vmware.va.net;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class HostnameInfo {
    public final String hostname;

    @JsonCreator
    public HostnameInfo(@JsonProperty("hostname") String hostname) {
        this.hostname = hostname;
    }
}
