/*
 * Read access to replication policies and org-to-policy mappings, implemented for a remote site by
 * RemotePolicyProvider.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface PolicyProvider {
    List<ReplicationPolicyInfo> all();

    ReplicationPolicyInfo get(String policyId);

    ReplicationPolicyInfo getAssignedPolicy(String org);

    Map<String, String> policyMappings(Collection<String> orgs);
}
