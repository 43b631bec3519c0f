// Stand-in for the appliance management library's answer on the SSH service: enabled at boot, and its status.
package com.vmware.va.sshd;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ConfigureSshdResponse {
    public final boolean enabled;
    public final String status;

    @JsonCreator
    public ConfigureSshdResponse(@JsonProperty("enabled") boolean enabled, @JsonProperty("status") String status) {
        this.enabled = enabled;
        this.status = status;
    }
}
