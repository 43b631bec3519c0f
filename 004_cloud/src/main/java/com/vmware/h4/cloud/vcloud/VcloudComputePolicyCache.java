/*
 * Caches placement and sizing policy names by UUID, so names can be resolved without a query. The
 * add methods merge query results into the current maps. The replace methods swap in a
 * caller-supplied map whole. Lookups return null for a null or unknown id.
 */
package com.vmware.h4.cloud.vcloud;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.OrgVdcPlacementPolicy;
import com.vmware.h4.cloud.api.model.OrgVdcSizingPolicy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class VcloudComputePolicyCache {

    private static final Logger log = LoggerFactory.getLogger(VcloudComputePolicyCache.class);

    /**
     * Volatile because the replace methods reassign these references, and readers on other threads
     * must then see the new map.
     */
    protected volatile Map<UUID, String> placementPolicies = new ConcurrentHashMap<>();
    protected volatile Map<UUID, String> sizingPolicies = new ConcurrentHashMap<>();
    
    /**
     * Existing entries stay, and a policy whose id is already cached gets its name overwritten.
     * The second count in the log is the total after merging.
     */
    public void addPlacementPolicies(QueryResult<OrgVdcPlacementPolicy> policies) {
    	for (OrgVdcPlacementPolicy policy : policies.items) {
    		placementPolicies.put(policy.id, policy.name);
    	}
        
        log.debug("Adding {} compute placement policies. Total : {}", policies.items.size(), placementPolicies.size());
    }

    public void addSizingPolicies(QueryResult<OrgVdcSizingPolicy> policies) {
    	for (OrgVdcSizingPolicy policy : policies.items) {
    		sizingPolicies.put(policy.id, policy.name);
    	}
        
        log.debug("Adding {} compute sizing policies. Total : {}", policies.items.size(), sizingPolicies.size());
    }

    /**
     * The given map becomes the cache itself, not a copy. Later changes by the caller show up
     * here, and later add calls write into that map.
     */
    public void replacePlacementPolicies(Map<UUID, String> updatedPolicies) {
        log.debug("Replacing the currently cached {} compute placement policies with {} up-to-date ones", placementPolicies.size(), updatedPolicies.size());
        placementPolicies =  updatedPolicies;
    }
    
    public void replaceSizingPolicies(Map<UUID, String> updatedPolicies) {
        log.debug("Replacing the currently cached {} compute sizing policies with {} up-to-date ones", sizingPolicies.size(), updatedPolicies.size());

    	sizingPolicies =  updatedPolicies;
    }

    /**
     * A null id returns null instead of reaching get, which the initial ConcurrentHashMap rejects
     * with NullPointerException.
     */
    public String getPlacementPolicyName(UUID placementPolicyId) {
        return placementPolicyId != null ? placementPolicies.get(placementPolicyId) : null;
    }
    
    public String getSizingPolicyName(UUID sizingPolicyId) {
        return sizingPolicyId != null ? sizingPolicies.get(sizingPolicyId) : null;
    }
}
