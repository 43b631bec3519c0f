/*
 * Serves usage meter data: a health status, paged replication lists drawn from
 * UsageMeterReplicationsCache, and legacy site and VM replication views. Health comes from the
 * time of the last checkHealth call compared with the configured interval. It is reported only
 * when warnings are on and the deployment is a licensed V2V provider whose edition contains Vcpp.
 * The legacy views reuse the same paging and convert each entry.
 */
package com.vmware.h4.manager.billing;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.config.License;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.exceptions.common.ServiceNotLicensedException;
import com.vmware.h4.manager.api.billing.LegacyUmSiteInfo;
import com.vmware.h4.manager.api.billing.LegacyUmVmReplication;
import com.vmware.h4.manager.api.billing.UMReplicationInfo;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.peer.PeerRepo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UsageMeterService {
    private static final Logger log = LoggerFactory.getLogger(UsageMeterService.class);

    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected UsageMeterReplicationsCache replicationsCache;
    @Autowired
    protected PeerRepo peerRepo;
    @Autowired
    protected PagingUtil pagingUtil;
    @Value("${um.show.warning:true}")
    protected boolean showUmWarning;
    /**
     * The default 7200000 ms is 2 hours, and it sets both the GREEN window and the grace period
     * after boot.
     */
    @Value("${um.healthcheck.interval:7200000}")
    protected long healthCheckInterval;

    /**
     * Set once when the class loads and shared by all instances; it is the reference point while
     * no check has arrived yet.
     */
    private static final long bootTimestamp = System.currentTimeMillis();
    /**
     * Zero means checkHealth has not been called since startup.
     */
    private volatile long lastHealthUpdate = 0;

    /**
     * GREEN if a check arrived within the interval, YELLOW if none ever arrived and boot was less
     * than an interval ago, RED otherwise. With the 2 h default, no check and 1 h uptime gives
     * YELLOW; no check and 3 h uptime gives RED.
     */
    public ApiOptional<OverallHealth> healthInfo() {
        long now = System.currentTimeMillis();
        // Because of the && order, the license check runs only when warnings are enabled. Its
        // ServiceNotLicensedException propagates out of healthInfo.
        if (showUmWarning && isVcppPartner()) {
            if (lastHealthUpdate + healthCheckInterval > now) {
                return new ApiOptional(OverallHealth.GREEN);
            } else if (lastHealthUpdate == 0 && bootTimestamp + healthCheckInterval > now) {
                return new ApiOptional(OverallHealth.YELLOW);
            } else {
                return new ApiOptional(OverallHealth.RED);
            }
        } else {
            return ApiOptional.empty();
        }
    }

    private boolean isVcppPartner() {
        // Anything other than a V2V provider returns false without reading the license.
        boolean isV2VProvider = runtimeConfig.isV2V() && runtimeConfig.isProviderDeployment();
        if (!isV2VProvider) {
            return false;
        }

        License license = runtimeConfig.license();
        // An unlicensed runtime or a blank edition counts as invalid. The isLicensed test comes
        // first, so the edition is read only when licensed.
        boolean isInvalidLicense = !runtimeConfig.isLicensed() || StringUtils.isBlank(license.licenseAttributes.getLicenseEdition());
        //Fail if provider and not licensed
        if (isV2VProvider && isInvalidLicense) {
            log.warn("Service is not licensed!");
            throw new ServiceNotLicensedException();
        }
        boolean isLicensedV2VProvider = isV2VProvider && runtimeConfig.isLicensed();
        // A case-sensitive substring test, so any edition name containing Vcpp qualifies.
        return isLicensedV2VProvider && license.licenseAttributes.getLicenseEdition().contains("Vcpp");
    }

    /**
     * Each call moves the GREEN window forward to now plus healthCheckInterval.
     */
    public void checkHealth() {
        lastHealthUpdate = System.currentTimeMillis();
    }

    /**
     * With 25 cached items: offset 20 and limit 10 clamps toIndex from 30 to 25 and returns 5
     * items; offset 25 returns an empty sublist; offset 30 takes the empty-list branch. The total
     * is always the full cache size.
     */
    public QueryResult<UMReplicationInfo> replications(Optional<Integer> limit, Optional<Integer> offset) {
        List<UMReplicationInfo> replications = replicationsCache.getReplications();
        int resolvedLimit = pagingUtil.limit(limit);
        int resolvedOffset = pagingUtil.offset(offset);
        List<UMReplicationInfo> result;
        if (resolvedOffset > replications.size()) {
            result = Collections.emptyList();
        } else {
            int fromIndex = resolvedOffset;
            int toIndex = resolvedLimit + resolvedOffset;
            if (toIndex > replications.size()) {
                toIndex = replications.size();
            }
            // subList returns a view backed by the cached list, not a copy.
            result = replications.subList(fromIndex, toIndex);
        }

        return new QueryResult(result, replications.size(), resolvedOffset, resolvedLimit);
    }

    @Deprecated
    public List<LegacyUmSiteInfo> legacyUmVcSites() {
        // Legacy sites are the remote non-provider peers, whether online or not.
        return peerRepo.all().stream()
                .filter(m -> !m.isLocal && !m.isProviderDeployment)
                .map(m -> new LegacyUmSiteInfo(m.site))
                .collect(Collectors.toList());
    }

    @Deprecated
    public QueryResult<LegacyUmVmReplication> legacyUmVmReplications(Optional<Integer> limit, Optional<Integer> offset) {
        // Keeps the total, offset and limit of the new query and converts only the page's items.
        QueryResult<UMReplicationInfo> queryResult = replications(limit, offset);
        return new QueryResult<>(queryResult.items.stream()
                .map(this::toLegacyUmVmReplication)
                .collect(Collectors.toList()),
                queryResult.total, queryResult.offset, queryResult.limit);
    }

    @Deprecated
    private LegacyUmVmReplication toLegacyUmVmReplication(UMReplicationInfo replication) {
        return new LegacyUmVmReplication(
                replication.replicationId,
                replication.sourceVmId,
                new LegacyUmSiteInfo(replication.sourceSite),
                new LegacyUmSiteInfo(replication.destinationSite),
                replication.isMigration);
    }
}
