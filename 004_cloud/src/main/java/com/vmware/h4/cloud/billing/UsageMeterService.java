/*
 * Serves usage-meter data for the cloud side. Replications are read page by page from the
 * repository and mapped into usage-meter records. A health value shows whether the meter has
 * called in recently: checkHealth stamps lastHealthUpdate, and healthInfo compares that stamp
 * against the configured interval, falling back to the service boot time while no stamp exists.
 * The health check applies only when the warning setting is on and the license edition contains
 * "Vcpp".
 */
package com.vmware.h4.cloud.billing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.billing.CloudUMReplicationInfo;
import com.vmware.h4.cloud.api.spaf.VmReplicationQuery;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.billing.BaseUsageMeterService;
import com.vmware.h4.common.config.License;
import com.vmware.h4.common.diagnostics.BaseDiagnosticsService;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.exceptions.common.ServiceNotLicensedException;
import com.vmware.h4.manager.api.replication.OverallHealth;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UsageMeterService extends BaseUsageMeterService {
    private static final Logger log = LoggerFactory.getLogger(UsageMeterService.class);

    protected static final String REPORT_DATA_FILE = "/opt/vmware/h4/cloud/billing/replications.json";

    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected C4SecurityHolder securityHolder;
    @Autowired
    protected VmReplicationRepo repo;
    @Autowired
    protected PagingUtil pagingUtil;
    @Autowired
    protected BaseDiagnosticsService diagnosticsService;

    @Value("${um.show.warning:true}")
    protected boolean showUmWarning;
    /**
     * The default of 7200000 ms is 2 hours.
     */
    @Value("${um.healthcheck.interval:7200000}")
    protected long healthCheckInterval;

    // Can be set by different threads, so volatile should be ok
    private volatile long lastHealthUpdate = 0L;

    public UsageMeterService(@Autowired ObjectMapper objectMapper) {
        super(objectMapper);
    }

    protected String getStorageFilePath() {
        return REPORT_DATA_FILE;
    }

    /**
     * With the 2-hour default: a check-in 1 hour ago gives GREEN. No check-in yet and a boot 1
     * hour ago gives YELLOW. A check-in 3 hours ago gives RED, because the boot grace period
     * applies only while lastHealthUpdate is still 0.
     */
    public ApiOptional<OverallHealth> healthInfo() {
        long now = System.currentTimeMillis();

        // Because of short-circuiting, the license is examined only when the warning is enabled.
        // An unlicensed service then makes this method throw instead of returning empty.
        if (showUmWarning && isVcppPartner()) {
            if (lastHealthUpdate + healthCheckInterval > now) {
                return new ApiOptional<>(OverallHealth.GREEN);
            }

            if (lastHealthUpdate == 0L && diagnosticsService.getServiceBootTimestamp() + healthCheckInterval > now) {
                return new ApiOptional<>(OverallHealth.YELLOW);
            }

            return new ApiOptional<>(OverallHealth.RED);
        } else {
            return ApiOptional.empty();
        }
    }

    private boolean isVcppPartner() {
        final License license = runtimeConfig.license();
        // A blank edition is treated like no license. The match is a case-sensitive substring
        // test, so "Vcpp" must appear exactly in that case.
        if (runtimeConfig.isLicensed() && !StringUtils.isBlank(license.licenseAttributes.getLicenseEdition())) {
            return license.licenseAttributes.getLicenseEdition().contains("Vcpp");
        }
        log.warn("Service is not licensed!");
        throw new ServiceNotLicensedException();
    }

    public void checkHealth() {
        lastHealthUpdate = System.currentTimeMillis();
    }

    /**
     * PagingUtil resolves absent limit and offset values. The repository filters by the caller's
     * principal and admin flag, and templates are included in the results.
     */
    public QueryResult<CloudUMReplicationInfo> replications(Optional<Integer> limit, Optional<Integer> offset) {
        int resolvedLimit = pagingUtil.limit(limit);
        int resolvedOffset = pagingUtil.offset(offset);
        VmReplicationQuery query = new VmReplicationQuery().withLimit(resolvedLimit).withOffset(resolvedOffset).withTemplates(true);
        QueryResult<VmReplication> replications = repo.replications(securityHolder.getPrincipal(), securityHolder.isAdmin(), query, Optional.empty());
        return replications.mapItems(this::toUmReplicationInfo);
    }

    private CloudUMReplicationInfo toUmReplicationInfo(VmReplication replication) {
        // C2C counts as both provider source and provider destination, C2V only as source, and V2C
        // only as destination. Any other type counts as neither.
        boolean isProviderSource = replication.type == VmReplication.ReplicationType.C2C || replication.type == VmReplication.ReplicationType.C2V;
        boolean isProviderDestination = replication.type == VmReplication.ReplicationType.C2C || replication.type == VmReplication.ReplicationType.V2C;
        // A source template id, when present, takes precedence over the replication id.
        String id = replication.sourceVmTemplateId != null ? replication.sourceVmTemplateId : replication.id;
        return new CloudUMReplicationInfo(
                id,
                replication.sourceInfo.site, replication.sourceInfo.org,
                replication.destinationInfo.site, replication.destinationInfo.org,
                replication.sourceVimServerUuid,
                replication.vmId,
                replication.isMigration,
                isProviderSource,
                isProviderDestination,
                replication.owner
        );
    }

    public long getLastHealthUpdate() {
        return lastHealthUpdate;
    }
}
