/*
 * Spring service that reads a tunnel's network adapters and reads or sets its bandwidth cap. Each
 * method first throws TunnelNotEnabledException when tunneling is off. It then acquires a client
 * from TunnelConnector, either for a given tunnel id or from the default tunnel settings, makes
 * one call and closes the client with try-with-resources. The deprecated overloads take no id and
 * use the default settings.
 */
package com.vmware.h4.common.tunnel;

import com.vmware.h4.common.api.BandwidthCap;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.exceptions.TunnelNotEnabledException;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.va.net.AdapterInfo;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class TrafficShapingService {

    protected final TunnelConnector tunnelConnector;

    protected final RuntimeConfigBase runtimeConfig;

    public TrafficShapingService(TunnelConnector tunnelConnector,
                                 RuntimeConfigBase runtimeConfig) {
        this.tunnelConnector = tunnelConnector;
        this.runtimeConfig = runtimeConfig;
    }

    public List<AdapterInfo> getTunnelNics(String tunnelId) {
        checkTunnelEnabled();
        // try-with-resources closes the acquired client even when the call throws.
        try (TNexusClient tunnel = tunnelConnector.acquire(tunnelId)) {
            return tunnel.vaManagement.getNics();
        }
    }

    @Deprecated
    public List<AdapterInfo> getTunnelNics() {
        checkTunnelEnabled();
        try (TNexusClient tunnel = tunnelConnector.acquire()) {
            return tunnel.vaManagement.getNics();
        }
    }

    public BandwidthCap getDataCap(String tunnelId) {
        checkTunnelEnabled();
        try (TNexusClient tunnel = tunnelConnector.acquire(tunnelId)) {
            return tunnel.getDataCap();
        }
    }

    @Deprecated
    public BandwidthCap getDataCap() {
        checkTunnelEnabled();
        try (TNexusClient tunnel = tunnelConnector.acquire()) {
            return tunnel.getDataCap();
        }
    }

    /**
     * cap and nic are passed to the tunnel unchanged, with no checks here.
     */
    public void setDataCap(String tunnelId, long cap, String nic) {
        checkTunnelEnabled();
        try (TNexusClient tunnel = tunnelConnector.acquire(tunnelId)) {
            tunnel.setDataCap(cap, nic);
        }
    }

    @Deprecated
    public void setDataCap(long cap, String nic) {
        checkTunnelEnabled();
        try (TNexusClient tunnel = tunnelConnector.acquire()) {
            tunnel.setDataCap(cap, nic);
        }
    }

    /**
     * Every public method calls this guard first, so no client is acquired when tunneling is
     * disabled.
     */
    protected void checkTunnelEnabled() {
        if (!runtimeConfig.isTunnelingEnabled()) {
            throw new TunnelNotEnabledException();
        }
    }
}
