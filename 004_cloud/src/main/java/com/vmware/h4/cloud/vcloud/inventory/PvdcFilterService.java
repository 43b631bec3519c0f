package com.vmware.h4.cloud.vcloud.inventory;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.FilterBuilder;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PvdcFilterService {
  /**
   * Returned by getOrgVdcIds in place of an empty id list while the pvdc filter is enabled.
   */
  private static final String EMPTY_ID = "00000000-0000-0000-0000-000000000000";

  @Autowired
  protected RuntimeConfig runtimeConfig;

  @Autowired
  protected VcloudConnector vcloudConnector;

  /**
   * Maps a query type to the field that holds the pvdc id in its records. PROVIDER_VDC records are
   * pvdcs themselves, so their own "id" is used.
   */
  public static final Map<QueryType, String> queryTypeToPvdcFieldName = new HashMap<>();
  static {
    queryTypeToPvdcFieldName.put(QueryType.DATASTORE_PVDC_RELATION, "providerVdc");
    queryTypeToPvdcFieldName.put(QueryType.ADMIN_PVDC_STORAGEPROFILE, "providerVdc");
    queryTypeToPvdcFieldName.put(QueryType.RESOURCE_POOL, "providerVdc");
    queryTypeToPvdcFieldName.put(QueryType.PROVIDER_VDC, "id");
  }

  /**
   * @param vdcIdFieldName - org vdc field name in vcd query
   * @return returns a filter with <vdc_ids> array.
   * returned vdc ids are filtered in two ways - by pvdc ids configured in runtime config, and
   * list of vdcs received from vcd for the passed org (by orgId or orgName)
   */
  public FilterBuilder orgVdcIdsFilter(String vdcIdFieldName, Optional<UUID> orgId, Optional<String> orgName) {
    // At least one of orgId and orgName is required. If both are given, both are added to the
    // lookup as "and" terms.
    if (orgId.isEmpty() && orgName.isEmpty()) {
      throw new RuntimeException("To build pvdc filter, orgId or orgName must be provided!");
    }

    // configured orgvdc ids for given org - ids are fully filtered by pvdc filters
    List<String> orgVdcIds = getOrgVdcIds(orgId, orgName);

    // Each vdc id becomes one "or" term inside a single group. When the pvdc filter is disabled
    // the list is empty and the group gets no terms.
    return FilterBuilder.filterBuilder().group(f -> orgVdcIds.forEach(
        orgVdcId -> f.or().equals(vdcIdFieldName, orgVdcId)));
  }

  /**
   * One "or" term per configured pvdc id. Unlike orgVdcIdsFilter, this does not check
   * isPvdcFilterEnabled.
   */
  public FilterBuilder pvdcIdsFilter(String pvdcIdFieldName) {
    Set<String> pvdcIds = runtimeConfig.getPvdcFilter();
    return FilterBuilder.filterBuilder().group(f -> pvdcIds.forEach(
        pvdcId -> f.or().equals(pvdcIdFieldName, pvdcId)));
  }

  private List<String> getOrgVdcIds(Optional<UUID> orgId, Optional<String> orgName) {
    // With the filter disabled, vcd is not queried at all.
    if (!runtimeConfig.isPvdcFilterEnabled()) {
      return Collections.emptyList();
    }

    Set<String> pvdcIds = runtimeConfig.getPvdcFilter();
    List<String> orgVdcIds = new ArrayList<>();
    // The admin client is closed when the query returns or throws.
    try (VcloudClient client = vcloudConnector.acquireAdmin()) {
      // Keeps org vdcs whose providerVdc is any configured pvdc and that match the org. Record ids
      // are URNs and are reduced with urn2id before use.
      client.query.queryAll(QueryType.ADMIN_ORGVDC, QueryFormat.IDRECORDS,
          FilterBuilder.filterBuilder()
              .group(f -> pvdcIds.forEach(pvdc -> f.or().equals("providerVdc", pvdc)))
              .and().equals("org", orgId)
              .and().equals("orgName", orgName).build(),
          orgVdc -> orgVdcIds.add(VcdApiUtil.urn2id(orgVdc.getId())));
    }
    // no matching vdcs: return a placeholder id so the resulting filter matches nothing
    if (orgVdcIds.isEmpty() && runtimeConfig.isPvdcFilterEnabled()) {
      return Collections.singletonList(EMPTY_ID);
    }
    return orgVdcIds;
  }

}
