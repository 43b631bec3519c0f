/*
 * Serves the vCloud inventory API for another site by passing every call to that site's peer over
 * a PeerClient. Each method acquires a client from the PeerConnector for the fixed site, makes
 * exactly one peer call and returns its result unchanged, with no caching or state kept between
 * calls. The try-with-resources block closes the client whether the call returns or throws, so no
 * client outlives a single method. The only extra logic is a version check that refuses
 * sizing-policy browsing on some peers.
 */
package com.vmware.h4.cloud.vcloud.inventory;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.versioning.ApiVersion;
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
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.client.PeerClient;

import java.util.List;
import java.util.UUID;

public class RemoteVcloudInventoryService implements VcloudInventoryProvider {

  /**
   * Site name passed to peerConnector.acquire on every call; it is fixed when the instance is
   * built.
   */
  protected final String site;
  protected final PeerConnector peerConnector;

  /**
   * Both arguments are stored as given and not checked here; a null site or connector fails only
   * on the first call.
   */
  public RemoteVcloudInventoryService(String site, PeerConnector peerConnector) {
    this.site = site;
    this.peerConnector = peerConnector;
  }

  @Override
  public QueryResult<NetworkInfo> listNetworks(UUID vdcId, NetworkQuery query) {
    // The pattern below repeats in every method: acquire, make one peer call, then close the
    // client on exit.
    try (PeerClient client = peerConnector.acquire(site)) {
      // The peer client takes the vDC id as a string here, while most other calls pass the UUID. A
      // null vdcId throws a NullPointerException inside the try block, and the client is still
      // closed.
      return client.peer.listNetworks(vdcId.toString(), query);
    }
  }

  @Override
  public QueryResult<VApp> listApps(VappQuery arg) {
    try (PeerClient client = peerConnector.acquire(site)) {
      return client.peer.listVapps(arg);
    }
  }

  @Override
  public QueryResult<VirtualMachine> listVms(VmQuery arg) {
    try (PeerClient client = peerConnector.acquire(site)) {
      return client.peer.listVms(arg);
    }
  }

  @Override
  public QueryResult<VAppTemplate> listVAppTemplates(VappTemplateQuery arg) {
    try (PeerClient client = peerConnector.acquire(site)) {
      return client.peer.listVAppTemplates(arg);
    }
  }

  @Override
  public VAppDetails vappDetails(UUID id) {
    try (PeerClient client = peerConnector.acquire(site)) {
      return client.peer.vappDetails(id);
    }
  }

  @Override
  public VirtualMachineDetails vmDetails(UUID id) {
    try (PeerClient client = peerConnector.acquire(site)) {
      return client.peer.vmDetails(id);
    }
  }

  @Override
  public VAppTemplateDetails vappTemplateDetails(UUID id) {
    try (PeerClient client = peerConnector.acquire(site)) {
      return client.peer.vappTemplateDetails(id);
    }
  }

  @Override
  public QueryResult<VirtualDC> browseVdcs(VirtualDataCenterQuery arg) {
    try (PeerClient client = peerConnector.acquire(site)) {
      return client.peer.browseVdcs(arg);
    }
  }

  @Override
  public QueryResult<OrgVdcPlacementPolicy> browsePlacementPolicies(
      UUID vdcId,
      OrgVdcComputePlacementPolicyQuery arg) {
    try (PeerClient client = peerConnector.acquire(site)) {
      return client.peer.browseOrgVdcComputePlacementPolicies(vdcId, arg);
    }
  }

  @Override
  public QueryResult<OrgVdcSizingPolicy> browseSizingPolicies(
      UUID vdcId,
      OrgVdcComputeSizingPolicyQuery arg) {
    try (PeerClient client = peerConnector.acquire(site)) {
      // The check needs the peer's reported apiVersion, so it runs only after a client is acquired
      // and before any request is made.
      if (ApiVersion.isValidUntil("4.4", client.apiVersion)) {
        // The fully qualified project exception is used, not
        // java.lang.UnsupportedOperationException, so callers catching the project type see this
        // refusal.
        throw new com.vmware.h4.exceptions.common.UnsupportedOperationException();
      }
      return client.peer.browseOrgVdcComputeSizingPolicies(vdcId, arg);
    }
  }

  @Override
  public List<StorageProfile> browseStorageProfiles(UUID vdcId) {
    try (PeerClient client = peerConnector.acquire(site)) {
      // Returns a plain List rather than a paged QueryResult, so no query or paging options reach
      // the peer.
      return client.peer.browseStorageProfiles(vdcId.toString());
    }
  }

  @Override
  public StorageProfileDetails storageProfileDetails(UUID id) {
    try (PeerClient client = peerConnector.acquire(site)) {
      // The id is sent as a string, as for listNetworks and browseStorageProfiles.
      return client.peer.storageProfileDetails(id.toString());
    }
  }

  @Override
  public QueryResult<Org> listOrgs(OrgQuery arg) {
    try (PeerClient client = peerConnector.acquire(site)) {
      return client.peer.listOrgs(arg);
    }
  }

  @Override
  public Org getOrg(String arg) {
    try (PeerClient client = peerConnector.acquire(site)) {
      return client.peer.getOrg(arg);
    }
  }

  @Override
  public List<VirtualDCBase> browseProviderVdcs() {
    try (PeerClient client = peerConnector.acquire(site)) {
      return client.peer.browseProviderVdcs();
    }
  }

  @Override
  public QueryResult<Catalog> browseCatalogs(CatalogQuery arg) {
    try (PeerClient client = peerConnector.acquire(site)) {
      return client.peer.browseCatalogs(arg);
    }
  }
}
