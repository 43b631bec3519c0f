// Stand-in for the appliance management library's request naming the NTP servers to use.
package com.vmware.va.ntp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ConfigureNtpSeversRequest {
    public final List<String> ntpServers;

    @JsonCreator
    public ConfigureNtpSeversRequest(@JsonProperty("ntpServers") List<String> ntpServers) {
        this.ntpServers = ntpServers;
    }
}
