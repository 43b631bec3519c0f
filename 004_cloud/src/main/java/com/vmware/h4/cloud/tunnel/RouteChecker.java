/*
 * Reports a tunnel's reverse routes joined with the locally stored site tunnels. check refuses to
 * run while tunneling is off. It then asks the named tunnel for its route status through a polled
 * task. Next it keys the stored tunnel entities by a hash of their peer tunnel certificate, and
 * the reported reverse transports by remoteTunnelSha. Stored tunnels the tunnel did not report are
 * added with a zero transport count. Reported transports that match get the stored site and
 * replicator id, and unmatched reports pass through unchanged.
 */
package com.vmware.h4.cloud.tunnel;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.VcSiteTunnelEntity;
import com.vmware.h4.cloud.peer.VcSiteTunnelRepository;
import com.vmware.h4.common.api.TunnelRoutesInfo;
import com.vmware.h4.common.api.TunnelRoutesInfo.ReverseTransportInfo;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.exceptions.TunnelNotEnabledException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.task.rest.client.TaskPoller;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class RouteChecker {
    private static final Logger log = LoggerFactory.getLogger(RouteChecker.class);

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected TunnelConnector tunnelConnector;

    @Autowired
    protected VcSiteTunnelRepository vcSiteTunnelRepository;

    @Autowired
    protected HashUtil hashUtil;

    @Value("${route_check.task.timeout:60000}")
    protected long taskTimeout;

    protected final TaskPoller taskPoller = new TaskPoller();

    public TunnelRoutesInfo check(JobExecution<TunnelRoutesInfo> execution, String tunnelId) {
        if (!runtimeConfig.isTunnelingEnabled()) {
            throw new TunnelNotEnabledException();
        }

        final TunnelRoutesInfo routesInfo;
        // The client is closed as soon as the result is read, so everything after this block works
        // only on the returned routesInfo.
        try (TNexusClient tunnel = tunnelConnector.acquire(tunnelId)) {
            // Waits for the route-status task the tunnel starts and forwards each progress value
            // to the job execution. taskTimeout comes from route_check.task.timeout and defaults
            // to 60000.
            ApiTask<TunnelRoutesInfo> task = taskPoller.waitForTask(tunnel.task, tunnel.routeStatus().id,
                    t -> execution.onProgress(t.progress), null, TunnelRoutesInfo.class, 100L, taskTimeout);
            routesInfo = task.getResult();
            log.debug("Tunnel route status: {}", routesInfo);
        }

        // Collectors.toMap throws IllegalStateException if two stored tunnels carry the same peer
        // certificate, because their keys collide; the same holds for duplicate remoteTunnelSha
        // values in the next map.
        Map<String, VcSiteTunnelEntity> tunnels = vcSiteTunnelRepository.findAll()
                .stream().collect(Collectors.toMap(this::sha, Function.identity()));

        Map<String, ReverseTransportInfo> infos =
                routesInfo.reverseTransports.stream().collect(Collectors.toMap(t -> t.remoteTunnelSha, Function.identity()));

        execution.touch();
        List<ReverseTransportInfo> updatedTransports = new ArrayList<>();
        // Register missing routes
        for (Map.Entry<String, VcSiteTunnelEntity> entry : tunnels.entrySet()) {
            // Example: a stored tunnel whose hash is missing from the report yields a transport
            // with count 0 and that tunnel's site and replicator id. These entries come first in
            // the result, in map iteration order.
            if (!infos.containsKey(entry.getKey())) {
                updatedTransports.add(
                        new ReverseTransportInfo(entry.getKey(), 0, entry.getValue().getSite().getSite(), "" + entry.getValue().getReplicatorId())
                );
            }
        }

        // Repackage routes.
        for (ReverseTransportInfo reverse : routesInfo.reverseTransports) {
            // A match keeps the tunnel's own incomingTransportsCount and replaces site and
            // replicator id with the stored values.
            if (tunnels.containsKey(reverse.remoteTunnelSha)) {
                VcSiteTunnelEntity tun = tunnels.get(reverse.remoteTunnelSha);
                log.trace("Found {}, on-prem replicator: {}, on-prem site: {}", reverse, tun.getReplicatorId(), tun.getSite().getSite());
                updatedTransports.add(new ReverseTransportInfo(
                        reverse.remoteTunnelSha, reverse.incomingTransportsCount, tun.getSite().getSite(), tun.getReplicatorId().toString())
                );
            } else {
                log.warn("Couldn't find: {}", reverse);
                // Kept unchanged so the caller still sees transports the tunnel knows about but no
                // stored site tunnel explains.
                updatedTransports.add(reverse);
            }
        }

        // Destinations are passed through as reported; only the reverse transports are rebuilt.
        return new TunnelRoutesInfo(routesInfo.destinations, updatedTransports);
    }

    /**
     * Key for matching stored tunnels against remoteTunnelSha: the SHA-512 hash of the decoded
     * peer tunnel certificate, passed through withoutAlgo.
     */
    protected String sha(VcSiteTunnelEntity tunnel) {
        return hashUtil.withoutAlgo(hashUtil.sha512(CertUtil.decodeCert(tunnel.getPeerTunnelCert())));
    }
}
