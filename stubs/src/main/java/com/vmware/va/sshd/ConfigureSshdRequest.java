// Stand-in for the appliance management library's request to enable or disable the SSH service.
package com.vmware.va.sshd;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ConfigureSshdRequest {
    public final boolean enable;

    @JsonCreator
    public ConfigureSshdRequest(@JsonProperty("enable") boolean enable) {
        this.enable = enable;
    }
}
