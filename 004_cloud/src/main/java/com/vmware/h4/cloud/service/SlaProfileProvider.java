/*
 * Defines SLA profile lookups by id, by org and for many orgs at once, implemented either locally
 * or against a peer site.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.SlaProfile;

import java.util.List;
import java.util.Map;

public interface SlaProfileProvider {

    List<SlaProfile> all();

    SlaProfile get(String profileId);

    List<SlaProfile> getAssigned(String org);

    Map<String, List<SlaProfile>> getBulkAssigned(List<String> orgs);

}
