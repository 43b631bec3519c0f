/*
 * Implements SlaProfileProvider by forwarding each of its four queries to the local
 * SlaProfileService, with no checks or conversion.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.SlaProfile;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalSlaProfileProvider implements SlaProfileProvider {

   @Autowired
   protected SlaProfileService profileService;

   @Override
   public List<SlaProfile> all() {
      return profileService.all();
   }

   @Override
   public SlaProfile get(String profileId) {
      // Forwards to getProfile; any not-found behaviour comes from the service.
      return profileService.getProfile(profileId);
   }

   @Override
   public List<SlaProfile> getAssigned(String org) {
      return profileService.getAssigned(org);
   }

   @Override
   public Map<String, List<SlaProfile>> getBulkAssigned(List<String> orgs) {
      // Orgs are passed as given, so duplicate or unknown orgs are handled by the service.
      return profileService.getBulkAssigned(orgs);
   }
}
