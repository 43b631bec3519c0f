/*
 * Sets out one inventory contract for vCloud data: networks, vApps, VMs, templates, vDCs, compute
 * policies, storage profiles, orgs and catalogs. Local and peer-backed implementations expose the
 * same methods, and RemoteVcloudInventoryService forwards each of them to a peer site.
 */
package com.vmware.h4.cloud.vcloud.inventory;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.Catalog;
import com.vmware.h4.cloud.api.model.NetworkInfo;
import com.vmware.h4.cloud.api.model.Org;
import com.vmware.h4.cloud.api.model.OrgVdcPlacementPolicy;
import com.vmware.h4.cloud.api.model.OrgVdcSizingPolicy;
import com.vmware.h4.cloud.api.model.StorageProfile;
import com.vmware.h4.cloud.api.model.StorageProfileDetails;
import com.vmware.h4.cloud.api.model.VApp;
import com.vmware.h4.cloud.api.model.VAppDetails;
import com.vmware.h4.cloud.api.model.VAppTemplate;
import com.vmware.h4.cloud.api.model.VAppTemplateDetails;
import com.vmware.h4.cloud.api.model.VirtualDC;
import com.vmware.h4.cloud.api.model.VirtualDCBase;
import com.vmware.h4.cloud.api.model.VirtualMachine;
import com.vmware.h4.cloud.api.model.VirtualMachineDetails;
import com.vmware.h4.cloud.api.spaf.CatalogQuery;
import com.vmware.h4.cloud.api.spaf.NetworkQuery;
import com.vmware.h4.cloud.api.spaf.OrgQuery;
import com.vmware.h4.cloud.api.spaf.OrgVdcComputePlacementPolicyQuery;
import com.vmware.h4.cloud.api.spaf.OrgVdcComputeSizingPolicyQuery;
import com.vmware.h4.cloud.api.spaf.VappQuery;
import com.vmware.h4.cloud.api.spaf.VappTemplateQuery;
import com.vmware.h4.cloud.api.spaf.VirtualDataCenterQuery;
import com.vmware.h4.cloud.api.spaf.VmQuery;

import java.util.List;
import java.util.UUID;

public interface VcloudInventoryProvider {
  /**
   * Lists the networks in the given vDC, filtered and sorted by the query.
   */
  QueryResult<NetworkInfo> listNetworks(UUID vdcId, NetworkQuery query);

  QueryResult<VApp> listApps(VappQuery arg);

  QueryResult<VirtualMachine> listVms(VmQuery arg);

  QueryResult<VAppTemplate> listVAppTemplates(VappTemplateQuery arg);

  VAppDetails vappDetails(UUID id);

  VirtualMachineDetails vmDetails(UUID id);

  VAppTemplateDetails vappTemplateDetails(UUID id);

  QueryResult<VirtualDC> browseVdcs(VirtualDataCenterQuery arg);

  /**
   * Lists the placement policies for one vDC, using the query's filtering and paging.
   */
  QueryResult<OrgVdcPlacementPolicy> browsePlacementPolicies(UUID vdcId,
      OrgVdcComputePlacementPolicyQuery arg);

  /**
   * The remote implementation throws UnsupportedOperationException for peers whose API version
   * fails its 4.4 check.
   */
  QueryResult<OrgVdcSizingPolicy> browseSizingPolicies(UUID vdcId, OrgVdcComputeSizingPolicyQuery arg);

  /**
   * Returns a plain list with no query options, unlike the paged browse methods.
   */
  List<StorageProfile> browseStorageProfiles(UUID vdcId);

  StorageProfileDetails storageProfileDetails(UUID id);

  QueryResult<Org> listOrgs(OrgQuery arg);

  /**
   * The argument is a string and is passed through as is; implementations decide how it is
   * matched.
   */
  Org getOrg(String arg);

  /**
   * Takes no query, so filtering or paging is left to implementations.
   */
  List<VirtualDCBase> browseProviderVdcs();

  QueryResult<Catalog> browseCatalogs(CatalogQuery arg);
}
