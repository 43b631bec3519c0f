package com.vmware.h4.cloud.service;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.model.peer.VappSettings;
import com.vmware.h4.cloud.api.model.replication.TemplateSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.spaf.VappReplicationQuery;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.replication.LocalVappReplicationService;
import com.vmware.h4.common.security.SystemSession;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Provides vApp template tracking services.
 *
 */
@Service
public class VappTemplateTrackingService {

    private static final Logger log = LoggerFactory.getLogger(VappTemplateTrackingService.class);

    @Autowired
    protected LocalVappReplicationService localVappReplicationService;

    @Autowired
    protected JobFactory jobFactory;

    /**
     * Checks for source vApp template overwrites, iterating over the source vApps and comparing their
     * IDs with replicated template's source IDs. If a replication exists for the source catalog item
     * and its source vApp ID differs, an overwrite handling job is created.
     *
     * @param sourceVappSettings
     *            Source vApp settings provided from remote sites by peer c4 connection.
     */
    public void checkForSourceTemplateOverwrites(Set<VappSettings> sourceVappSettings) {
        // Null or empty input returns before any session is opened or any query is made.
        if (CollectionUtils.isEmpty(sourceVappSettings)) {
            return;
        }

        log.info("Starting template replications check for differences in source templates.");

        try (SystemSession unused = new SystemSession()) {
            Map<String, VappReplicationInfo> catalogItemToReplicationMap = getCatalogItemToReplicationMap();
            // The lookup map is keyed by catalog item id, so settings without one can never match.
            sourceVappSettings.stream()
                    .filter(vappSettings -> vappSettings.descriptor.sourceCatalogItemId != null)
                    .forEach(templateSettings -> {
                        String sourceTemplateId = templateSettings.vappId;
                        VappReplicationInfo activeTemplateReplication =
                                catalogItemToReplicationMap.get(templateSettings.descriptor.sourceCatalogItemId);

                        // The same catalog item now has a different source vApp id, so the tracked
                        // template was overwritten at the source. Only replications that passed
                        // isScheduledForSourceCheck are in the map.
                        if (activeTemplateReplication != null && !sourceTemplateId.equals(activeTemplateReplication.source.vappId)) {
                            jobFactory.vAppTemplateOverwriteHandlingJob(sourceTemplateId,
                                                                            activeTemplateReplication);
                        }
                    });
        } catch (Exception e) {
            log.error("Unable to check vApp template replications. Will try again later.", e);
        }
    }

    /**
     * Fetches all non-migration vApp template replications in order to access source template ID from the
     * replications scheduled for source check.
     *
     * @return Map of Catalog item IDs to vApp template replications scheduled for source check.
     */
    protected Map<String, VappReplicationInfo> getCatalogItemToReplicationMap() {
        // Pages are sorted by lastUpdated ascending. When two replications share a catalog item
        // id, the later put wins, so the most recently updated one is kept.
        SortingInfo sortingInfo = new SortingInfo("lastUpdated", SortingInfo.Direction.ASC);

        VappReplicationQuery query = new VappReplicationQuery();
        query = query.withIsTemplate(true);
        query = query.withIsMigration(false);
        query = query.withSorting(Collections.singletonList(sortingInfo));

        Map<String, VappReplicationInfo> catalogItemToReplicationMap = new HashMap<>();
        QueryResult<VappReplicationInfo> templateReplicationsQuery = this.localVappReplicationService.replications(query);
        List<VappReplicationInfo> templateReplications = new ArrayList<>(templateReplicationsQuery.items);

        // The first page is already loaded. For example, total 250 with page size 100 fetches
        // offsets 100 and 200.
        for (int offset = templateReplicationsQuery.items.size(); offset < templateReplicationsQuery.total; offset += templateReplicationsQuery.limit) {
            query = query.withOffset(offset);
            templateReplicationsQuery = this.localVappReplicationService.replications(query);
            templateReplications.addAll(templateReplicationsQuery.items);
        }
        
        // The first VM replication's template settings stand for the whole vApp. get(0) throws on
        // an empty vmReplications list.
        templateReplications.stream()
                .filter(replication -> isScheduledForSourceCheck(replication.vmReplications.get(0).settings.templateSettings))
                .forEach(replication -> catalogItemToReplicationMap.put(replication.descriptor.sourceCatalogItemId, replication));

        return catalogItemToReplicationMap;
    }

    /**
     * Checks if a replication is scheduled for source check. If sourceTemplateOverwriteTracking is not
     * set to true then returns false. If tracking interval is not set, returns true. Otherwise if times
     * are set, checks current time against the interval.
     *
     * @param vmReplicationTemplateSettings
     *            - the template settings of a vApp or null.
     * @return True if a vApp/vApp template is scheduled for source check, false otherwise.
     */
    protected boolean isScheduledForSourceCheck(TemplateSettings vmReplicationTemplateSettings) {
        // Null settings, or tracking that is null or false, always yields false.
        if (vmReplicationTemplateSettings != null
                && Boolean.TRUE.equals(vmReplicationTemplateSettings.sourceTemplateOverwriteTracking)) {
            Long templateSettingsStartTime = vmReplicationTemplateSettings.trackingStartTime;
            Long templateSettingsStopTime = vmReplicationTemplateSettings.trackingStopTime;
            // If both bounds are null, the replication is always checked. If only one bound is
            // set, it is never checked.
            if (templateSettingsStartTime == null && templateSettingsStopTime == null) {
                return true;
            } else if (templateSettingsStartTime != null && templateSettingsStopTime != null) {
                // Only the UTC time of day is used, and the date part of the epoch millis is
                // ignored.
                LocalTime checkTimeIntervalStart = LocalTime.ofInstant(Instant.ofEpochMilli(templateSettingsStartTime), ZoneOffset.UTC);
                LocalTime checkTimeIntervalStop = LocalTime.ofInstant(Instant.ofEpochMilli(templateSettingsStopTime), ZoneOffset.UTC);
                LocalTime currentTime = LocalTime.now(ZoneOffset.UTC);
                // For example, start 22:00 and stop 02:00 includes 23:00 and excludes 03:00. Both
                // bounds are exclusive, so equal start and stop never match.
                if (checkTimeIntervalStart.isAfter(checkTimeIntervalStop)) { // If interval spans across midnight
                    return currentTime.isAfter(checkTimeIntervalStart) || currentTime.isBefore(checkTimeIntervalStop);
                } else {
                    return currentTime.isAfter(checkTimeIntervalStart) && currentTime.isBefore(checkTimeIntervalStop);
                }
            }
        }
        return false;
    }
}
