// Stand-in for the network edge API's IPSubnet: addresses of a port and their prefix length.
package com.vmware.nsx.autonomous.edge.api.model.ports;

import java.util.List;
import java.util.Objects;

public class IPSubnet {
    public final List<String> ipAddresses;
    public final int prefixLength;

    public IPSubnet(List<String> ipAddresses, int prefixLength) {
        this.ipAddresses = ipAddresses;
        this.prefixLength = prefixLength;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IPSubnet that = (IPSubnet) o;
        return prefixLength == that.prefixLength && Objects.equals(ipAddresses, that.ipAddresses);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ipAddresses, prefixLength);
    }
}
