/*
 * Serves inventory lookups (VMs, folders, datastores, storage profiles, compute resources,
 * datacenters, vCenters) by forwarding each request to a replicator available to the calling
 * principal. Most public methods wrap a single ReplicatorClient call in a lambda and pass it to
 * queryInventory. queryInventory asks findReplicators for the caller's online replicators,
 * shuffles them, and runs the lambda through call on each in turn. The on-prem getPagedVms
 * overload bypasses this and targets the one replicator named in the deserialized token. VM
 * listings are enriched with replication flags read from the two local replication repos.
 */
package com.vmware.h4.manager.services;

import com.vmware.exception.CommunicationException;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.common.api.DatastoreInfo;
import com.vmware.h4.common.api.VmPlacementInfo;
import com.vmware.h4.common.api.spaf.DatastoreFilter;
import com.vmware.h4.common.api.spaf.DatastoreQuery;
import com.vmware.h4.common.api.spaf.StorageProfileQuery;
import com.vmware.h4.common.api.spaf.VcVmQuery;
import com.vmware.h4.common.onprem.OnPremTokenSerializer;
import com.vmware.h4.common.onprem.Token;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.manager.api.exceptions.FailedToDetermineReplicatorException;
import com.vmware.h4.manager.api.exceptions.ReplicatorNotFoundException;
import com.vmware.h4.manager.api.inventory.VcVmInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.h4dm.DmReplicationRepo;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.replicator.api.DatastoreAccessibilityRequest;
import com.vmware.h4.replicator.api.ResourcePoolInfo;
import com.vmware.h4.replicator.api.inventory.ExtendedVmInfo;
import com.vmware.h4.replicator.api.inventory.ResourcePoolDatastoreAccess;
import com.vmware.h4.replicator.api.inventory.StorageProfileInfo;
import com.vmware.h4.replicator.api.inventory.VcInventoryItem;
import com.vmware.h4.replicator.api.inventory.VcenterSummary;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.inventory.VmToolsInfo;
import com.vmware.h4.replicator.api.replication.destination.DatacenterInfo;
import com.vmware.h4.replicator.client.ReplicatorClient;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InventoryBrowser {

	private static final Logger log = LoggerFactory.getLogger(InventoryBrowser.class);

	@Autowired
	protected ReplicatorConnector replicatorConnector;

	@Autowired
	protected ReplicatorRepo replicatorRepo;

	@Autowired
	protected H4SecurityHolder securityHolder;

	@Autowired
	protected RuntimeConfig runtimeConfig;

	@Autowired
	protected ReplicationRepo replicationRepo;

	@Autowired
	protected DmReplicationRepo dmReplicationRepo;

	@Autowired
	protected OnPremTokenSerializer tokenSerializer;

	public QueryResult<VcVmInfo> getPagedVms (String vcId, String site, VcVmQuery query) {
		String owner = securityHolder.getPrincipal();
		// Passes a null on-prem token, and any online replicator of the caller at the site may
		// serve the page.
		return queryInventory(site, r -> getPagedVms(r, owner, site, vcId, query, null));
	}

	public QueryResult<VcVmInfo> getPagedVms (String vcId, String site, String onPremAuth, VcVmQuery query) {
		String owner = securityHolder.getPrincipal();
		boolean isAdmin = securityHolder.isAnyAdmin();
		Token token = tokenSerializer.deserialize(onPremAuth);

		// Unlike queryInventory, this looks up exactly the replicator id carried in the token,
		// filtered by owner, admin flag and site, with no fallback to other replicators.
		ReplicatorInfo replicator = replicatorRepo.findByOwnerAndIdAndSite(owner, isAdmin, token.replicatorId, site)
				.orElseThrow(() -> new ReplicatorNotFoundException(token.replicatorId.toString()));

		// Failures from acquire or the browse are not turned into null as in call; they propagate
		// to the caller, and the client is closed by try-with-resources.
		try (ReplicatorClient client = replicatorConnector.acquire(replicator)) {
			return getPagedVms(client, owner, site, vcId, query, onPremAuth);
		}
	}

	private QueryResult<VcVmInfo> getPagedVms (ReplicatorClient replicatorClient, String owner, String site, String vcId,
			VcVmQuery query, String token) {
		// Only the VMs in this page are checked against the repos, so each repo lookup is bounded
		// by the page size.
		QueryResult<VmInfo> queryResult = replicatorClient.browseVms(owner, vcId, query, token);
		Set<String> vmIds = queryResult.items.stream().map(vmInfo -> vmInfo.id).collect(Collectors.toSet());
		Set<String> hbrReplicatedVmIds =
				replicationRepo.filterVmIdsBySiteAndVcId(site, vcId, vmIds);
		// Computed for every page regardless of the replicator's API version, and matched later by
		// the VM id as given, without lowercasing.
		Set<String> h4dmReplicatedVmIds = dmReplicationRepo.filterVmIdsBySiteAndVcId(site, vcId, vmIds);

		// Replicators at API 4.5 or later report the flag themselves; for older ones it comes from
		// the local replication repo, comparing the lowercased VM id. Example: a 4.4 replicator
		// returning id VM-1 gets the flag only if the repo set contains vm-1.
		Function<VmInfo, Boolean> isHbrReplicated = vmInfo -> {
			if (ApiVersion.isValidSince("4.5", replicatorClient.apiVersion)) {
				return vmInfo.isHbrReplicated;
			}
			return hbrReplicatedVmIds.contains(vmInfo.id.toLowerCase());
		};

		// The last constructor argument is true when the DM repo returned this VM's id.
		return queryResult.mapItems(
				vmInfo -> new VcVmInfo(vmInfo.id, vmInfo.vcId, vmInfo.name, vmInfo.hardwareVersion, vmInfo.cpus,
						vmInfo.memory, vmInfo.powerState, vmInfo.disks, vmInfo.nics, vmInfo.cryptoKey,
						isHbrReplicated.apply(vmInfo), vmInfo.connectionState, vmInfo.numCoresPerSocket,
						h4dmReplicatedVmIds.contains(vmInfo.id)));
	}

	public VmInfo getVm (String site, String vcId, String vmId) {
		String owner = securityHolder.getPrincipal();
		return queryInventory(site, r -> r.getVm(owner, vcId, vmId));
	}

	public ExtendedVmInfo getExtendedVmInfo (String site, String vcId, String vmId) {
		String owner = securityHolder.getPrincipal();
		return queryInventory(site, r -> r.getExtendedVmInfo(owner, vcId, vmId));
	}

	public List<ResourcePoolInfo> checkDatastoreAccessibility (DatastoreAccessibilityRequest checkDatastoreAccibility) {
		// Always uses the local site from RuntimeConfig rather than a caller-supplied one;
		// getVmByName does the same.
		return queryInventory(runtimeConfig.localSite(), r -> r.checkDatastoreAccessibility(checkDatastoreAccibility));
	}

	public VcInventoryItem getVmByName(String vcId, String vmName) {
		return queryInventory(runtimeConfig.localSite(), r -> r.getVmByName(vcId, vmName));
	}

	public VmToolsInfo getVmToolsInfo(String site, String vcId, String vmId) {
		VmToolsInfo replicatorResult = queryInventory(site, r -> {
			// Replicators below API 4.7 throw UnsupportedOperationException. Because call catches
			// only CommunicationException, this escapes queryInventory at once and the remaining
			// shuffled replicators are not tried, so the outcome can depend on which replicator
			// comes first.
			if (ApiVersion.isValidSince("4.7", r.apiVersion)) {
				return r.getInventoryVmToolsInfo(securityHolder.getPrincipal(), vcId, vmId);
			} else {
				throw new UnsupportedOperationException();
			}
		});
		return replicatorResult;
	}
	public List<VcenterSummary> browseVcenters (String site) {
		String owner = securityHolder.getPrincipal();
		return queryInventory(site, r -> r.browseVcenters(runtimeConfig.instanceUuid(), owner));

	}

    public VcInventoryItem browseRootFolder(String site, String vcId){
		return queryInventory(site, r -> r.getRootFolder(vcId));
    }

    public VcInventoryItem browseDatastoreFolder(String site, String vcId, String folder){
		return queryInventory(site, r -> r.getDatastoreFolder(vcId, folder));
    }

    public VcInventoryItem browseVmFolder(String site, String vcId, String folder){
		return queryInventory(site, r -> r.getVmFolder(vcId, folder));
    }

    public VcInventoryItem browseComputeResourceFolder(String site, String vcId, String folder){
		return queryInventory(site, r -> r.getComputeResourceFolder(vcId, folder));
    }

    public VcInventoryItem browseNetworksByResourcePool(String site, String vcId, String resourcePoolId){
        return queryInventory(site, r -> r.getNetworksByResourcePool(vcId, resourcePoolId));
    }

	public VmPlacementInfo getVmPlacementInfo(String site, String vcId, String vmId) {
		return queryInventory(site, r -> r.getVmPlacementInfo(vcId, vmId));
	}

	public List<DatastoreInfo> memberDatastores(String site, String vcId, String dsClusterRef) {
		return queryInventory(site, r -> r.getDsClusterMembers(vcId, dsClusterRef));
	}

	public ResourcePoolDatastoreAccess computeByDatastore(String site, String vcId, String datastoreId) {
		return queryInventory(site, r -> r.computeResourcesByDatastore(vcId, datastoreId));
	}

	public List<VcInventoryItem> computeByDatastores(String site, String vcId, DatastoreFilter datastoreFilter) {
		return queryInventory(site, r -> r.queryComputeResources(vcId, datastoreFilter));
	}

	public DatacenterInfo datacenterByDatastore(String site, String vcId, String datastoreId) {
		return queryInventory(site, r -> r.datacenterByDatastore(vcId, datastoreId));
	}

	public List<VcInventoryItem> datacentersByDatastores(String site, String vcId, DatastoreFilter datastorefilter) {
		return queryInventory(site, r -> r.queryDatacenter(vcId, datastorefilter));
	}

	public List<StorageProfileInfo> getStorageProfilesByDatastore(String site, String vcId, String datastoreId) {
		return queryInventory(site, r -> r.getStorageProfilesByDatastore(vcId, datastoreId));
	}

	public QueryResult<StorageProfileInfo> getStorageProfiles(String site, String vcId, StorageProfileQuery query) {
		return queryInventory(site, r -> r.getStorageProfiles(vcId, query));
	}

	public QueryResult<DatastoreInfo> getDatastores(String site, String vcId, DatastoreQuery query) {
		return queryInventory(site, r -> r.getDatastores(vcId, query));
	}

	// Tries the replicators one after another and returns the first non-null answer.
	private <R> R queryInventory (String site, Function<ReplicatorClient, R> query) {
		// The stream is sequential and lazy, so once one replicator answers, the later ones are
		// never contacted. A query that returns null is handled the same as a failed one and moves
		// on to the next replicator. When none is left, FailedToDetermineReplicatorException is
		// thrown for the site.
		return findReplicators(site).stream()
				.map(r -> call(r, query))
				.filter(result -> result != null)
				.findAny()
				.orElseThrow(() -> new FailedToDetermineReplicatorException(site));
	}

	/**
	 * Acquires a client for one replicator and closes it after the query. A CommunicationException
	 * is logged with the replicator id and mapped to null so queryInventory moves on; any other
	 * exception propagates.
	 */
	private <R> R call (ReplicatorInfo replicator, Function<ReplicatorClient, R> query) {
		try (ReplicatorClient client = replicatorConnector.acquire(replicator)){
			return query.apply(client);
		} catch (CommunicationException e) {
			log.error("Unable query inventory on replicator {}.", replicator.id.toString(), e);
			return null;
		}
	}

	/**
	 * Returns the caller's online replicators across all sites when site is null, empty or
	 * whitespace, and otherwise only those at that site; the admin flag is handed to the repo.
	 */
	private List<ReplicatorInfo> findReplicators (String site) {
		String owner = securityHolder.getPrincipal();
		boolean isAdmin = securityHolder.isAnyAdmin();
		List<ReplicatorInfo> replicators =
				StringUtils.isNotBlank(site) ? replicatorRepo.findOnlineReplicatorsByOwnerAndSite(owner, site, isAdmin)
						: replicatorRepo.findOnlineReplicatorsByOwner(owner, isAdmin);

		// A null or empty result fails here with the same exception queryInventory would throw.
		if (replicators == null || replicators.isEmpty()) {
			throw new FailedToDetermineReplicatorException(site);
		}
		// Shuffling in place gives each request a random starting replicator. The repo must return
		// a mutable list, or shuffle throws UnsupportedOperationException.
		Collections.shuffle(replicators);
		return replicators;
	}


}
