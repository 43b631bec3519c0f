// Stand-in for the appliance management library's AdapterInfo: one network interface of the appliance with its
// addresses (CIDR), gateway, MTU and address mode.
package com.vmware.va.net;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AdapterInfo {
    public final String name;
    public final String mac;
    public final List<String> addresses;
    public final String gateway;
    public final Integer mtu;
    public final ConfigMode configMode;

    @JsonCreator
    public AdapterInfo(@JsonProperty("name") String name, @JsonProperty("mac") String mac,
                       @JsonProperty("addresses") List<String> addresses, @JsonProperty("gateway") String gateway,
                       @JsonProperty("mtu") Integer mtu, @JsonProperty("configMode") ConfigMode configMode) {
        this.name = name;
        this.mac = mac;
        this.addresses = addresses;
        this.gateway = gateway;
        this.mtu = mtu;
        this.configMode = configMode;
    }

    @Override
    public String toString() {
        return "AdapterInfo{name='" + name + "', addresses=" + addresses + ", gateway='" + gateway + "', mtu=" + mtu
                + ", configMode=" + configMode + '}';
    }
}
