// Stand-in for the appliance management library's answer listing the configured NTP servers.
package com.vmware.va.ntp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class NtpServersResponse {
    public final List<String> ntpServers;

    @JsonCreator
    public NtpServersResponse(@JsonProperty("ntpServers") List<String> ntpServers) {
        this.ntpServers = ntpServers;
    }
}
