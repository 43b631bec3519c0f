/*
 * Keeps an in-memory map from vCloud org UUIDs to org names. refresh replaces the whole map, and
 * updateOrg patches one entry at a time.
 */
package com.vmware.h4.cloud.vcloud;

import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OrgCache {

    private static final Logger log = LoggerFactory.getLogger(OrgCache.class);

    protected volatile Map<UUID, String> orgs = new ConcurrentHashMap<>();

    public void updateOrg(UUID id, String name) {
    	orgs.put(id, name);
    }
    
    /**
     * The new map is built in full before the volatile reference is swapped. Readers therefore see
     * either the old or the new set, and orgs absent from the list are dropped.
     */
    public void refresh(List<ReferenceType> orgReferences) {
        Map<UUID, String> result = new ConcurrentHashMap<>();
        
        for(ReferenceType orgRef : orgReferences){
        	result.put(VcdApiUtil.urn2uuid(orgRef.getId()), orgRef.getName());
        }
        
        orgs = result;
        
        log.debug("Total vcloud orgs: {}", orgs.size());
    }

    /**
     * orgId must be a UUID string. Any other text makes UUID.fromString throw
     * IllegalArgumentException.
     */
    public String orgName(String orgId) {
        return orgId != null ? orgs.get(UUID.fromString(orgId)) : null;
    }

	/**
	 * The view wraps the map that is current at call time, so it does not reflect a later refresh.
	 */
	public Map<UUID, String> allOrgs() {
		return Collections.unmodifiableMap(orgs);
	}
}
