// Stand-in for the appliance management library's request to configure a NIC: address mode, and for STATIC an
// address in CIDR form and a gateway; an MTU.
package com.vmware.va.net;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ConfigureAdapterRequest {
    public final ConfigMode configMode;
    public final String address;
    public final String gateway;
    public final Integer mtu;

    @JsonCreator
    public ConfigureAdapterRequest(@JsonProperty("configMode") ConfigMode configMode,
                                   @JsonProperty("address") String address, @JsonProperty("gateway") String gateway,
                                   @JsonProperty("mtu") Integer mtu) {
        this.configMode = configMode;
        this.address = address;
        this.gateway = gateway;
        this.mtu = mtu;
    }
}
