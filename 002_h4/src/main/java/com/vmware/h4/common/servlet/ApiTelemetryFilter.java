/*
 * Times each API request and reports it to the telemetry service when telemetry is enabled and the
 * path is not in DISALLOWED_REQUESTS. The request runs normally. Afterwards, unless the status is
 * 401, the data provider builds an ApiData record on the request thread, and only the send is
 * handed to the scheduler, so reporting does not hold up the response. Failures while gathering or
 * scheduling telemetry are logged and do not reach the caller.
 */
package com.vmware.h4.common.servlet;

import com.vmware.h4.common.telemetry.BaseTelemetryDataProvider;
import com.vmware.h4.common.telemetry.BaseTelemetryService;
import com.vmware.h4.common.telemetry.model.ApiData;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

public class ApiTelemetryFilter extends OncePerRequestFilter {
    /**
     * In these Ant patterns ** spans any number of path levels, and the last entry excludes every
     * OPTIONS request whatever its path.
     */
    protected static final Collection<AntPathRequestMatcher> DISALLOWED_REQUESTS = Arrays.asList(
            new AntPathRequestMatcher("/diagnostics/**"), new AntPathRequestMatcher("/docs/**"),
            new AntPathRequestMatcher("/private/**"), new AntPathRequestMatcher("/ui/**"),
            new AntPathRequestMatcher("/admin/**"), new AntPathRequestMatcher("/"),
            new AntPathRequestMatcher("/**", HttpMethod.OPTIONS.toString()));

    protected final BaseTelemetryService telemetryService;
    protected final BaseTelemetryDataProvider dataProvider;
    protected final ScheduledExecutorService scheduler;

    public ApiTelemetryFilter(BaseTelemetryService telemetryService,
            BaseTelemetryDataProvider telemetryDataProvider,
            ScheduledExecutorService scheduler) {
        this.telemetryService = telemetryService;
        this.dataProvider = telemetryDataProvider;
        this.scheduler = scheduler;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        // Settings are read on every request, so turning telemetry off takes effect on the next
        // request.
        boolean eligibleForTelemetry = telemetryService.getTelemetrySettings().isTelemetryEnabled();
        // requests matching any disallowed pattern are not reported
        if (eligibleForTelemetry) {
            for (RequestMatcher disallowed : DISALLOWED_REQUESTS) {
                if (disallowed.matches(request)) {
                    eligibleForTelemetry = false;
                    break;
                }
            }
        }

        if (!eligibleForTelemetry) {
            filterChain.doFilter(request, response);
            return;
        }

        // Wall-clock milliseconds around the rest of the chain, including any later filters.
        long processingStart = System.currentTimeMillis();
        try {
            filterChain.doFilter(request, response);
        } finally {
            try {
                if (!isRequestDisallowed(response)) {
                    long processingTime = System.currentTimeMillis() - processingStart;
                    ApiData apiData = dataProvider.buildApiData(request, response, processingTime);
                    // apiData is built before the hand-off, so the task reads no request or
                    // response state after the request ends.
                    scheduler.execute(() -> telemetryService.sendTelemetryData(apiData));
                }
            } catch (Exception e) {
                logger.error("Unexpected error occurred while gathering telemetry data", e);
            }
        }
    }

    private boolean isRequestDisallowed(HttpServletResponse response) {
        // Only 401 is excluded; other error statuses such as 403 or 500 are still reported.
        return response.getStatus() == HttpStatus.UNAUTHORIZED.value();
    }
}
