/*
 * Answers each of the four PolicyProvider queries from the local PolicyService, passing arguments
 * straight through and returning results unchanged.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.repo.ReplicationPolicyRepo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalPolicyProvider implements PolicyProvider {

   @Autowired
   protected PolicyService policyService;

   @Autowired
   protected ReplicationPolicyRepo policyRepo;

   @Override
   public List<ReplicationPolicyInfo> all() {
      return policyService.all();
   }

   @Override
   public ReplicationPolicyInfo get(String policyId) {
      // get forwards to getPolicy, the one method here whose name differs from the delegate's.
      return policyService.getPolicy(policyId);
   }

   @Override
   public ReplicationPolicyInfo getAssignedPolicy(String org) {
      return policyService.getAssignedPolicy(org);
   }

   @Override
   public Map<String, String> policyMappings(Collection<String> orgs) {
      // Nothing is filtered here, so the handling of unknown orgs is whatever
      // policyService.policyMappings does.
      return policyService.policyMappings(orgs);
   }
}
