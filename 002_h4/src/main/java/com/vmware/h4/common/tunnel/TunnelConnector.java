package com.vmware.h4.common.tunnel;

import com.vmware.h4.common.api.config.TunnelApiEndpoint;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.resource.CachedResourceFactory;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.security.CustomTrustManager;
import com.vmware.tnexus.client.TNexusClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelConnector {

    public interface TunClosure<R> {
        /**
         * The method that will be invoked with the tunnel client
         * as the argument.
         *
         * @param client tunnel client
         * @return whatever the method call returns
         */
        R go(TNexusClient client);
    }

    public static class Result<R> {
        public final TunnelApiEndpoint endpoint;
        public final boolean success;
        public final R result;
        public final RuntimeException error;

        public Result(TunnelApiEndpoint endpoint, R result) {
            this.endpoint = endpoint;
            this.success = true;
            this.result = result;
            this.error = null;
        }

        public Result(TunnelApiEndpoint endpoint, RuntimeException error) {
            this.endpoint = endpoint;
            this.success = false;
            this.result = null;
            this.error = error;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(TunnelConnector.class);

    protected final ScheduledExecutorService scheduler;
    protected final RuntimeConfigBase runtimeConfig;
    protected final CachedResourceFactory<TNexusClient,RestSettings> tunnelFactory;
    protected final TunnelSettingsProvider tunnelSettingsProvider;

    /**
     * Constructs and prepares the {@link TunnelConnector} for use.
     *
     * @param scheduler used for running background tasks
     * @param runtimeConfig application configuration
     * @param tunnelFactory creates {@link TNexusClient} from {@link RestSettings}
     * @param tunnelSettingsProvider creates {@link RestSettings} for the tunnels
     */
    public TunnelConnector(ScheduledExecutorService scheduler, RuntimeConfigBase runtimeConfig,
                           CachedResourceFactory<TNexusClient,RestSettings> tunnelFactory,
                           TunnelSettingsProvider tunnelSettingsProvider){
        this.scheduler = scheduler;
        this.runtimeConfig = runtimeConfig;
        this.tunnelFactory = tunnelFactory;
        this.tunnelSettingsProvider = tunnelSettingsProvider;
    }

    /**
     * Acquires the tunnel client using the current tunnel URL and certificate.
     */
    public TNexusClient acquire(){
        return tunnelFactory.acquire(tunnelSettingsProvider.tunnelSettings());
    }

    /**
     * A no-op that configures (creates) a client for every known tunnel endpoint,
     * so that registered tunnels get reconnected.
     */
    protected void reconnect() {
        forAll(client -> null);
    }

    /**
     * Acquires the tunnel client for the tunnel with the matching ID.
     *
     * @param tunnelId identifier of the tunnel
     */
    public TNexusClient acquire(String tunnelId){
        return tunnelFactory.acquire(tunnelSettingsProvider.forTunnel(tunnelId));
    }

    /**
     * Executes the provided closure for all available tunnels.  Tunnels that are
     * offline do not fail the operation and the user will have to check the results
     * for details.  If a tunnel is present, a {@link Result} object will be stored
     * for that particular tunnel communication.  The returned list will be empty
     * when tunneling is not enabled.
     *
     * @param closure first argument for this operation is the tunnel client
     * @return response from the remote execution or an error
     */
    public <R> List<Result<R>> forAll(TunClosure<R> closure){
        if(!runtimeConfig.isTunnelingEnabled()) {
            log.warn("No tunnels registered yet!");
            return Collections.emptyList();
        }

        return forAll(runtimeConfig.tunnelSettings().tunnels, closure);
    }

    /**
     * Executes the provided closure for all supplied tunnels.  Tunnels that are
     * offline do not fail the operation and the user will have to check the results
     * for details.  If a tunnel is present, a {@link Result} object will be stored
     * for that particular tunnel communication.
     *
     * @param endpoints tunnels endpoints to use for the execution
     * @param closure first argument for this operation is the tunnel client
     * @return response from the remote execution or an error
     */
    public <R> List<Result<R>> forAll(List<TunnelApiEndpoint> endpoints, TunClosure<R> closure){
        ArrayList<Result<R>> results = new ArrayList<>();
        for(TunnelApiEndpoint endpoint : endpoints){
            try {
                RestSettings settings = tunnelSettingsProvider.tunnelSettings()
                        .withBaseUri(URI.create(endpoint.url))
                        .withTrustManager(new CustomTrustManager(endpoint.certificate));

                try (TNexusClient client = tunnelFactory.acquire(settings)) {
                    results.add(new Result<>(endpoint, closure.go(client)));
                }
            } catch (RuntimeException re) {
                results.add(new Result<>(endpoint, re));
            } catch (Exception e) {
                results.add(new Result<>(endpoint, new RuntimeException(e)));
            }
        }
        return results;
    }

    /**
     * Executes the provided closure against any one connected tunnel.  This method
     * will attempt to run the supplied closure for each known tunnel that has a
     * cached client, until one of them executes the closure.
     *
     * @param closure method argument is always the tunnel client
     * @return result of the remote execution on any one tunnel
     */
    public <R> R forAny(TunClosure<R> closure){
        return forAny(runtimeConfig.tunnelSettings().tunnels, closure);
    }

    /**
     * Executes the provided closure against any one connected tunnel.  This method
     * will attempt to run the supplied closure for each known tunnel that has a
     * cached client, until one of them executes the closure.
     *
     * @param endpoints potential candidates for tunnel execution in the shuffled order
     * @param closure method argument is always the tunnel client
     * @return result of the remote execution on any one tunnel
     */
    public <R> R forAny(List<TunnelApiEndpoint> endpoints, TunClosure<R> closure){
        // randomize the list of endpoints to spread out the load as best we can
        endpoints = new ArrayList<>(endpoints);
        Collections.shuffle(endpoints);

        for(TunnelApiEndpoint endpoint : endpoints) {
            RestSettings settings;
            try {
                settings = tunnelSettingsProvider.tunnelSettings()
                        .withBaseUri(URI.create(endpoint.url))
                        .withTrustManager(new CustomTrustManager(endpoint.certificate));
            } catch (RuntimeException re) {
                log.warn("Skipping tunnel with invalid endpoint: {}", endpoint.url, re);
                continue;
            }

            Optional<TNexusClient> tunnelOpt = tunnelFactory.acquireIfCached(settings);
            if(tunnelOpt.isEmpty()){
                if(log.isWarnEnabled()){
                    log.warn("Skipping disconnected tunnel: {}", settings);
                }
                continue;
            }

            try (TNexusClient tunnel = tunnelOpt.get()) {
                return closure.go(tunnel);
            }
        }
        throw new RuntimeException("All registered tunnels are currently disconnected.");
    }

    /**
     * Starts the tunnel connection management.
     */
    @PostConstruct
    public void start() {
        scheduler.scheduleWithFixedDelay(() -> this.reconnect(), 1000, 30000, TimeUnit.MILLISECONDS);
    }
}
