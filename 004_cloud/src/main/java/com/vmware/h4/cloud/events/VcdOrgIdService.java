/*
 * Resolves org names to org ids and caches them in a map whose entries expire after a configurable
 * time-to-live. The org name `"System"` is resolved from the links of the caller's session. Every
 * other name is looked up through the local inventory service. The service is a Spring singleton,
 * so all callers share one cache.
 */
package com.vmware.h4.cloud.events;

import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.vcloud.api.rest.schema_v1_5.LinkType;
import com.vmware.vcloud.api.rest.schema_v1_5.SessionType;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class VcdOrgIdService {
    private static final Logger log = LoggerFactory.getLogger(VcdOrgIdService.class);

    @Autowired
    protected LocalVcloudInventoryService localVcloudInventoryService;

    /**
     * Entries expire a fixed time after they are put; expired entries are dropped when the map is
     * accessed, not by a background task.
     */
    protected Map<String, String> orgMap;

    /**
     * The TTL defaults to 3600000 ms, which is one hour.
     */
    public VcdOrgIdService(@Value("${events.vcd.orgid.cache.ttl.ms:3600000}") long timeToLiveMillis) {
        orgMap = new PassiveExpiringMap<>(timeToLiveMillis);
    }

    public String getOrgId(String org, SessionType sessionType) {
        String orgId = orgMap.get(org);
        // A miss, including an expired entry, triggers a fresh resolution.
        if (orgId == null) {
            log.debug("Resolving org id for org {}", org);
            // The match is exact and case-sensitive; only `"System"` takes the session-link path.
            if (org.equals("System")) {
                orgId = getSystemOrgId(sessionType);
            } else {
                // The inventory lookup runs inside a `SystemSession`, which is closed as soon as
                // the id has been read.
                try (final SystemSession s = new SystemSession()) {
                    orgId = localVcloudInventoryService.getOrg(org).id;
                }
            }
            orgMap.putIfAbsent(org, orgId);
            log.debug("Resolved org id {} for org {}", orgId, org);
        }
        return orgId;
    }

    /**
     * Returns the last path segment of the href of the first link named `"System"`, so an href
     * ending in `"/org/abc"` yields `"abc"`. If no link has that name, it returns null.
     */
    protected static String getSystemOrgId(SessionType sessionType) {
        List<LinkType> links = sessionType.getLink();
        for (LinkType link : links) {
            if (link.getName() != null && link.getName().equals("System")) {
                return link.getHref().substring(link.getHref().lastIndexOf("/") + 1);
            }
        }
        return null;
    }
}
