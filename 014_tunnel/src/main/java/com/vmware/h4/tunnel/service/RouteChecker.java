/*
 * Checks whether each destination known to the routing table can be reached, and reports the
 * results together with reverse transport counts. go gathers the table's default destinations and
 * every rule's forward destinations into one set, submits a testRoute task per destination to a
 * fresh 100-thread pool, and then waits on each future in turn. awaitFuture turns each outcome
 * into an empty result or an ApiError. The pool is created per call and shut down before go
 * returns.
 */
package com.vmware.h4.tunnel.service;

import com.vmware.exception.GenericSSLException;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.api.TunnelDestinationType;
import com.vmware.h4.common.api.TunnelRouteStatus;
import com.vmware.h4.common.api.TunnelRoutesInfo;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.mdc.MDCWrappingExecutorService;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.http.UriHelper;
import com.vmware.rest.client.Authenticator;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.json.RestFactory;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.tnexus.model.Destination;
import com.vmware.tnexus.model.RoutingRules;
import com.vmware.tnexus.model.RoutingTable;
import com.vmware.tnexus.model.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * RouteChecker is a class providing checking of known (by generated TNexus configuration)
 * destinations. The availability check is done in a simple way - by trying
 * to establish connection.
 */
@Service
public class RouteChecker {
    private static final Logger log = LoggerFactory.getLogger(RouteChecker.class);
    @Autowired
    protected RoutingTable routingTable;

    @Autowired
    protected ApiErrorProvider apiErrorProvider;

    public TunnelRoutesInfo go(JobExecution<TunnelRoutesInfo> execution) {
        execution.onProgress(1);

        // Extract destinations
        Table table = routingTable.getTable();
        // Copying into a new HashSet means the forward destinations added below never change the
        // table's own default list.
        Set<Destination> destinations = new HashSet<>(table.defaultDestination);

        // Print out reverse transport stats
        log.debug("Reverse transports: {}", routingTable.reverseTransportStats());

        // Extract unique destinations
        for (RoutingRules rules: table.routingRules.values()) {
            // Rules that have no forward destinations are skipped.
            if (rules.forwardDestinations == null) {
                continue;
            }

            for (List<Destination> dst : rules.forwardDestinations.values()) {
                destinations.addAll(dst);
            }
        }

        // Run testing in parallel, with 100 pool
        log.debug("Checking destinations: {}", destinations);
        // The pool belongs to this call only; the finally block below shuts it down even if
        // waiting or building a status throws.
        ExecutorService pool = mkPool();

        try {
            final Map<Destination, Future<ApiOptional<ApiError>>> futures = new HashMap<>();
            // Start tasks
            for (Destination dst: destinations) {
                // Every destination is submitted before any result is read, so all the checks run
                // at once, up to the pool's thread count.
                futures.put(dst, pool.submit(() -> testRoute(dst)));
            }

            // Wait on results
            List<TunnelRouteStatus> result = new ArrayList<>();
            // Results are read in HashMap iteration order, so the status list follows neither the
            // submission order nor the table's order.
            for(final Map.Entry<Destination, Future<ApiOptional<ApiError>>> entry: futures.entrySet()) {
                Destination dst = entry.getKey();
                // This blocks until this destination's check finishes; a slow destination delays
                // reading the others, but they keep running meanwhile.
                ApiOptional<ApiError> item = awaitFuture(dst, entry.getValue());
                // The execution is touched once per destination, after its result arrives.
                execution.touch();
                result.add(new TunnelRouteStatus(
                        TunnelDestinationType.fromStr(dst.userData), dst.address, dst.port, item));
                log.info("{}, {}", dst, item);
            }
            // The reverse transport stats are queried again here, so they can differ from the
            // values logged before the checks.
            return new TunnelRoutesInfo(result, reverseTransports());
        } finally {
            // shutdown stops new submissions without interrupting tasks that are still running.
            pool.shutdown();
        }
    }

    /**
     * Test route by establishing and destroying connection.
     * @param dst destination to test
     * @return empty result when the request went through
     */
    protected ApiOptional<ApiError> testRoute(Destination dst) {
        // Create REST settings
        RestSettings settings = new RestSettings(
                UriHelper.mkUri(dst.address, dst.port), 10 * 1000, 1,
                new NoopHostnameVerifier(),
                null, null, new Authenticator());

        // Try to create connection - the acquire does this.
        try(RestClient client = new RestFactory().acquire(settings)){
            // Create dummy request.
            client.exchange(
                    HttpMethod.GET, "route-check", null,
                    Collections.singletonMap("Accept", Collections.singletonList("*/*")), null,
                    (code, reason) -> true,
                    client.jsonConverter.noopResponseDeserializer(),
                    null);
        }

        // Any failure from acquire or exchange is thrown out of this method, and the pool's future
        // wraps it for awaitFuture. Reaching this line means the request completed, whatever
        // status it returned.
        return ApiOptional.empty();
    }

    /**
     * Maps one check's outcome to a result. A normal return gives the task's empty result. An
     * InterruptedException becomes an error. A GenericSSLException cause counts as reachable and
     * also gives an empty result. Any other Exception cause is converted to its own ApiError. A
     * cause that is null or not an Exception, such as an Error, gives a generic server error.
     */
    protected ApiOptional<ApiError> awaitFuture(Destination dst, Future<ApiOptional<ApiError>> future){
        try {
            return future.get();

        } catch (InterruptedException ie) {
            // Only this destination is marked as failed; go keeps waiting on the remaining
            // futures.
            return new ApiOptional<>(apiErrorProvider.convertException(ie));

        } catch (ExecutionException ee) {
            // A GenericSSLException counts as a successful check.
            log.trace("Error while testing destination: " + dst, ee);
            if (ee.getCause() != null && ee.getCause() instanceof GenericSSLException){
                return ApiOptional.empty();

            } else if (ee.getCause() != null && ee.getCause() instanceof Exception){
                ApiError error = apiErrorProvider.convertException((Exception) ee.getCause());
                log.debug("dst: {}, error: {}", dst, error);
                return new ApiOptional<>(error);
            }

            // Reached when the cause is missing or is not an Exception.
            return new ApiOptional<>(apiErrorProvider.convertException(new GenericServerException()));
        }
    }

    /**
     * Builds a fixed pool of 100 threads named route-checker-1, route-checker-2, and so on.
     */
    protected ExecutorService mkPool(){
        // The counter is local to each pool, so thread numbering restarts at 1 on every go call.
        final AtomicLong counter = new AtomicLong(0);
        return new MDCWrappingExecutorService(
                Executors.newFixedThreadPool(100, r -> {
                    return new Thread(r, "route-checker-" + counter.incrementAndGet());
                }));
    }

    protected List<TunnelRoutesInfo.ReverseTransportInfo> reverseTransports(){
        List<TunnelRoutesInfo.ReverseTransportInfo> reverseTransports = new ArrayList<>();
        for (final Map.Entry<String, Integer> entry: routingTable.reverseTransportStats().entrySet()){
            // Each stats entry yields one info with its name and count; the two remaining fields
            // are left null.
            reverseTransports.add(new TunnelRoutesInfo.ReverseTransportInfo(entry.getKey(), entry.getValue(), null, null));
        }

        return reverseTransports;
    }
}
