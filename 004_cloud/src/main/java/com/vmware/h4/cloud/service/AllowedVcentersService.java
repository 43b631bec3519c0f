/*
 * Pushes the set of allowed instance UUIDs from the local inventory to the manager in a loop that
 * reschedules itself on the shared scheduler, starting once the context refreshes if the feature
 * is enabled. Each run first checks that the cloud API URL parses, then pushes through an admin
 * manager client. Runs that fail, that find the manager still configuring, or that find an empty
 * set are retried after errorDelay (30 s by default). Successful runs wait successDelay (30 min by
 * default), and the first run waits initialDelay (50 s by default).
 */
package com.vmware.h4.cloud.service;

import com.vmware.exception.UriSyntaxException;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.exceptions.ConfigurationInProgressFault;
import com.vmware.http.UriHelper;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Periodically pushes the allowed vCenter instance UUIDs to the manager.
 */
@Service
public class AllowedVcentersService {

    private static final Logger log = LoggerFactory.getLogger(AllowedVcentersService.class);

    /**
     * Kept as a String and read with Boolean.parseBoolean, so any value other than a
     * case-insensitive "true" turns the loop off.
     */
    @Value("${allowed.vcenters.auto:true}")
    protected String enabled;

    @Value("${allowed.vcenters.initial_delay:50000}")
    protected long initialDelay;

    @Value("${allowed.vcenters.success_delay:1800000}")
    protected long successDelay;

    @Value("${allowed.vcenters.error_delay:30000}")
    protected long errorDelay;

    @Autowired
    protected LocalVcloudInventoryService vcdInventoryService;

    @Autowired
    protected ManagerConnector managerConnector;

    @Autowired
    protected ScheduledExecutorService c4Scheduler;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    /**
     * Each outcome, the caught exceptions included, schedules a next run, which keeps the chain of
     * runs going; only unexpected exceptions are logged as warnings.
     */
    protected void go() {
        try {
            boolean isAllowedVcentersEmpty = goImpl();
            scheduleAfter(isAllowedVcentersEmpty ? errorDelay : successDelay);
        } catch (SuspendExecution e) {
            scheduleAfter(errorDelay);
        } catch (Exception e) {
            log.warn("Unexpected error while configuring the allowed vCenters", e);
            scheduleAfter(errorDelay);
        }
    }

    protected boolean goImpl() {
        log.debug("Determining allowed vCenters...");

        try {
            // Used only to check that the URL parses; the result is discarded. A URL that fails to
            // parse becomes SuspendExecution, which go retries after errorDelay without a warning.
            UriHelper.mkUri(runtimeConfig.vcdUrl());
        } catch (UriSyntaxException e) {
            log.debug("vCD API URL not configured yet.");
            throw new SuspendExecution();
        }

        final Set<String> vcenterUuids = vcdInventoryService.listAllowedVcenters();
        log.debug("Pushing allowed vCenter instance UUIDs to h4: {}", vcenterUuids);
        try (ManagerClient mgr = managerConnector.acquireAdmin()) {
            mgr.allowedVcenterUuids(vcenterUuids);
        } catch (ConfigurationInProgressFault e) {
            log.info("The manager is not yet ready to receive the allowed vCenter UUIDs, we will resend them shortly.");
            // Returning true routes the next attempt to the shorter errorDelay.
            return true;
        }

        // An empty set is treated like a failure, so it is checked again after errorDelay rather
        // than successDelay.
        return vcenterUuids.isEmpty();
    }

    protected void scheduleAfter(long msec) {
        c4Scheduler.schedule(this::go, msec, TimeUnit.MILLISECONDS);
    }

    @EventListener(ContextRefreshedEvent.class)
    protected void schedule() {

        if (Boolean.parseBoolean(enabled)) {
            scheduleAfter(initialDelay);
        }
    }

}
