/*
 * Maps oVDC UUIDs to display names. refresh rebuilds the whole map from a list of references, and
 * updateOvdc adds or replaces a single entry in the current map.
 */
package com.vmware.h4.cloud.vcloud;

import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class VcloudOrgVdcCache {

    private static final Logger log = LoggerFactory.getLogger(VcloudOrgVdcCache.class);

    /**
     * Used to determine the oVDC name
     */
    protected volatile Map<UUID, String> ovdcs = new ConcurrentHashMap<>();

    public void updateOvdc(UUID id, String name) {
        ovdcs.put(id, name);
    }

    public void refresh(List<ReferenceType> ovdcReferences) {
        // Built aside and then swapped, so readers never see a partly filled map. Entries added
        // earlier through updateOvdc are lost unless they are also in the list.
        Map<UUID, String> result = new ConcurrentHashMap<>();

        for (ReferenceType ovdcRef : ovdcReferences) {
            result.put(VcdApiUtil.urn2uuid(ovdcRef.getId()), ovdcRef.getName());
        }
        ovdcs = result;

        log.debug("Total vcloud oVDCs: {}", ovdcs.size());
    }

    public String ovdcName(String ovdcId) {
        // A non-null ovdcId must be in UUID form, or UUID.fromString throws
        // IllegalArgumentException.
        return ovdcId != null ? ovdcs.get(UUID.fromString(ovdcId)) : null;
    }
}
