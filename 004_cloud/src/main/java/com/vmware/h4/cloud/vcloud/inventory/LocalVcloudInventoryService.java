package com.vmware.h4.cloud.vcloud.inventory;

import static com.vmware.h4.cloud.vcloud.inventory.VcdSortingUriBuilder.buildSort;
import static com.vmware.h4.common.util.ObjectUtil.firstNonNull;
import static com.vmware.vcloud.client.query.FilterBuilder.filterBuilder;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.PagingQuery;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.exceptions.CatalogNotFoundException;
import com.vmware.h4.cloud.api.exceptions.CatalogNotWritableException;
import com.vmware.h4.cloud.api.exceptions.CatalogQueryMissingRequiredFieldsException;
import com.vmware.h4.cloud.api.exceptions.OrgNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VAppIdTypeMismatchException;
import com.vmware.h4.cloud.api.exceptions.VappNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VappTemplateNotFoundException;
import com.vmware.h4.cloud.api.model.Catalog;
import com.vmware.h4.cloud.api.model.Datastore;
import com.vmware.h4.cloud.api.model.NetworkInfo;
import com.vmware.h4.cloud.api.model.Org;
import com.vmware.h4.cloud.api.model.OrgVdcPlacementPolicy;
import com.vmware.h4.cloud.api.model.OrgVdcSizingPolicy;
import com.vmware.h4.cloud.api.model.PvdcStorageProfile;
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
import com.vmware.h4.cloud.api.model.peer.VappSettings;
import com.vmware.h4.cloud.api.model.replication.VappDescriptor;
import com.vmware.h4.cloud.api.model.replication.vm.VmGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.vcloud.EdgeGateway;
import com.vmware.h4.cloud.api.model.vcloud.EdgeGatewayUplink;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.IpRange;
import com.vmware.h4.cloud.api.model.vcloud.Subnet;
import com.vmware.h4.cloud.api.spaf.CatalogQuery;
import com.vmware.h4.cloud.api.spaf.EdgeGatewayQuery;
import com.vmware.h4.cloud.api.spaf.NetworkQuery;
import com.vmware.h4.cloud.api.spaf.OrgQuery;
import com.vmware.h4.cloud.api.spaf.OrgVdcComputePlacementPolicyQuery;
import com.vmware.h4.cloud.api.spaf.OrgVdcComputePolicyQuery;
import com.vmware.h4.cloud.api.spaf.OrgVdcComputeSizingPolicyQuery;
import com.vmware.h4.cloud.api.spaf.VappQuery;
import com.vmware.h4.cloud.api.spaf.VappTemplateQuery;
import com.vmware.h4.cloud.api.spaf.VirtualDataCenterQuery;
import com.vmware.h4.cloud.api.spaf.VmQuery;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.api.VmSpec;
import com.vmware.h4.cloud.repo.VappReplicationRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.service.PeerReplicationInfoService;
import com.vmware.h4.cloud.service.VAppNetworkManagementService;
import com.vmware.h4.cloud.service.VcloudMetadataService;
import com.vmware.h4.cloud.service.VmNetworkManagementService;
import com.vmware.h4.cloud.service.VmOvfSectionService;
import com.vmware.h4.cloud.service.VmSecurityTagService;
import com.vmware.h4.cloud.service.VmStartupInfoService;
import com.vmware.h4.cloud.util.NetworkingUtil;
import com.vmware.h4.cloud.vcloud.OrgCache;
import com.vmware.h4.cloud.vcloud.VcloudComputePolicyCache;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.VcloudDatastoreCache;
import com.vmware.h4.cloud.vcloud.VcloudOrgVdcCache;
import com.vmware.h4.cloud.vcloud.VcloudStorageProfileCache;
import com.vmware.h4.cloud.vcloud.VmHardwareHelper;
import com.vmware.h4.cloud.vcloud.json.JsonVcloudConnector;
import com.vmware.h4.common.api.DatastoreInfo;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.exceptions.common.StorageProfileNotFoundException;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.exceptions.VirtualMachineNotFoundException;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.CustomizationSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.GuestCustomizationSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.LinkType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminCatalogItemRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminCatalogRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminOrgVdcStorageProfileRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVAppRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVMRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVdcRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultCatalogItemRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultCatalogRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultDatastoreProviderVdcRelationRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultDatastoreRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgVdcRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgVdcStorageProfileRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultProviderVdcStorageProfileRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordsType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultResourcePoolRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVAppRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVMRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVMWProviderVdcRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVirtualCenterRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppTemplateType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;
import com.vmware.vcloud.api.rest.schema_v1_5.VdcComputePolicyReferencesType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmSpecSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.DatastoreType;
import com.vmware.vcloud.client.Const;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.exception.VcloudException;
import com.vmware.vcloud.client.json.JsonVcloudClient;
import com.vmware.vcloud.client.json.model.EdgeGatewaySubnet;
import com.vmware.vcloud.client.json.model.EdgeGateways;
import com.vmware.vcloud.client.json.model.EntityReference;
import com.vmware.vcloud.client.json.model.EntityReferences;
import com.vmware.vcloud.client.json.model.IpRanges;
import com.vmware.vcloud.client.json.model.OrgVdcNetwork;
import com.vmware.vcloud.client.json.model.OrgVdcNetworks;
import com.vmware.vcloud.client.json.model.OvdcStoragePolicy;
import com.vmware.vcloud.client.json.model.OvdcStoragePolicyCapabilities;
import com.vmware.vcloud.client.query.FilterBuilder;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.RelationType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * VCD inventory provider and several other services used by C4 code.
 *
 * Issues queries directly to the local VCD instance. Some of these queries require
 * admin privileges and are run through an admin session.
 *
 * Calls to this service's methods may happen from the context of a tenant HTTP request -
 * in that case current C4 session provided by {@link C4SecurityHolder}
 * might be for a local tenant user rather than sysadmin. For such users the user-scoped
 * queries are used and the results are restricted to the user's org, while admins
 * (and peer system administrators where applicable) use the admin queries.
 */
@Service
public class LocalVcloudInventoryService implements VcloudInventoryProvider {
	private static final Logger log = LoggerFactory.getLogger(LocalVcloudInventoryService.class);

	/**
	 * XML REST clients come from here; every use in this class is wrapped in try-with-resources,
	 * so each client is closed once its calls are done. acquire() serves the caller's own session
	 * and acquireAdmin() the admin session.
	 */
	@Autowired protected VcloudConnector vcloudConnector;
	/**
	 * JSON API clients, used for networks, edge gateways, compute policies and storage policy
	 * capabilities, and also closed after each use.
	 */
	@Autowired protected JsonVcloudConnector jsonVcloudConnector;
	@Autowired protected C4SecurityHolder securityHolder;
	@Autowired protected VmHardwareHelper hardwareHelper;
	@Autowired protected RuntimeConfig runtimeConfig;
	@Autowired protected VappReplicationRepo vappReplicationRepo;

	@Autowired protected VmReplicationRepo vmReplicationRepo;

	@Autowired protected PeerReplicationInfoService peerReplicationInfoService;
	@Autowired protected VcloudMetadataService metadataService;
	@Autowired protected VmStartupInfoService vmStartupService;
	@Autowired protected VAppNetworkManagementService vAppNetworkService;
	@Autowired protected VmNetworkManagementService vmNetworkService;
	@Autowired protected VcloudStorageProfileCache storageProfileCache;
	@Autowired protected VcloudComputePolicyCache computePolicyCache;
	@Autowired protected VcloudDatastoreCache datastoreCache;
	/**
	 * Maps an org vdc id to its VM quota and is read by both browseVdcs branches.
	 * refreshVdcsVmQuotaImpl never edits this map; it assigns a whole new one, and volatile makes
	 * that new reference visible to request threads at once.
	 */
	@Autowired protected volatile Map<UUID, Integer> vdcIdToVmQuotaCache;
	@Autowired protected VcloudOrgVdcCache orgVdcCache;
	@Autowired protected OrgCache orgCache;
	@Autowired protected ConfigService configService;
	@Autowired protected VmOvfSectionService vmOvfSectionService;
	@Autowired protected VmSecurityTagService vmSecurityTagsService;
	@Autowired protected PvdcFilterService pvdcFilterService;
	@Autowired protected ManagerConnector managerConnector;
	@Autowired protected PagingUtil pagingUtil;

	@Value("${vcd.refresh.interval:600000}") // every 10 minutes
	protected long vcloudDataRefreshInterval;

	/**
	 * Batch size for id lists. collectVappSettings and pagedAdminVms split ids into groups of this
	 * many per query, so with the default 250 ids become queries of 100, 100 and 50.
	 */
	@Value("${vcd.items.per.query:100}")
	protected int vcdItemsPerQuery;

	/**
	 * Runs the periodic refresh that scheduleVcloudDataRefresh sets up.
	 */
	@Qualifier("c4Scheduler")
	@Autowired protected ScheduledExecutorService scheduler;

	/**
	 * Reads one page of org vdc networks through the JSON API, passing the query's offset, limit
	 * and sort. The page number in the response starts at 1, so the offset is rebuilt from it:
	 * page 3 with pageSize 25 gives (3 - 1) * 25 = 50.
	 */
	@Override
	public QueryResult<NetworkInfo> listNetworks(final UUID vdcId, final NetworkQuery query) {
		log.debug("Looking for networks for vdc {}", vdcId);
		try(final JsonVcloudClient jsonClient = jsonVcloudConnector.acquire()) {
			final OrgVdcNetworks orgVdcNetworks = jsonClient.getOrgVdcNetworks(vdcId, offset(query), limit(query), buildSort(query));
			final List<NetworkInfo> networkInfos = toNetworkInfos(orgVdcNetworks.values);

			log.debug("Found {} networks for vdc {}", networkInfos.size(), vdcId);
			return new QueryResult<>(networkInfos, orgVdcNetworks.resultTotal, (orgVdcNetworks.page - 1) * orgVdcNetworks.pageSize, orgVdcNetworks.pageSize);
		}
	}

	/**
	 * Fetches a single network with the caller's session and maps it the same way toNetworkInfos
	 * does, so single and listed networks have the same NetworkInfo shape.
	 */
	public NetworkInfo getNetwork(final String networkId) {
		try(final JsonVcloudClient client = jsonVcloudConnector.acquire()) {
			final OrgVdcNetwork n = client.getOrgVdcNetwork(networkId);
			return new NetworkInfo(VcdApiUtil.urn2id(n.id), n.name, getOrgVdcNetworkSubnets(n), getBackingNetworkType(n.backingNetworkType));
		}
	}

	/**
	 * Gives an empty list, never null, when the subnets object is missing, its values are null or
	 * the list is empty. Each subnet's ranges go through toIpRanges.
	 */
	private static List<Subnet> getOrgVdcNetworkSubnets(final OrgVdcNetwork n) {
		return n.subnets != null && n.subnets.values != null && !n.subnets.values.isEmpty()
				? n.subnets.values.stream().map(s -> toSubnet(s)).collect(Collectors.toList())
				: Collections.emptyList();
	}

	/**
	 * Maps the JSON client's backing type to the model enum one constant at a time. A null input,
	 * or a constant not listed here, gives null, so a NetworkInfo may carry no backing type.
	 */
	private static NetworkInfo.BackingNetworkType getBackingNetworkType(final OrgVdcNetwork.BackingNetworkType backingNetworkType) {
		if(backingNetworkType == null) {
			return null;
		}
		switch(backingNetworkType) {
			case DV_PORTGROUP:
				return NetworkInfo.BackingNetworkType.DV_PORTGROUP;
			case VIRTUAL_WIRE:
				return NetworkInfo.BackingNetworkType.VIRTUAL_WIRE;
			case OPAQUE_NETWORK:
				return NetworkInfo.BackingNetworkType.OPAQUE_NETWORK;
			case NSXT_FIXED_SEGMENT:
				return NetworkInfo.BackingNetworkType.NSXT_FIXED_SEGMENT;
			case NSXT_FLEXIBLE_SEGMENT:
				return NetworkInfo.BackingNetworkType.NSXT_FLEXIBLE_SEGMENT;
			case IMPORTED_T_LOGICAL_SWITCH:
				return NetworkInfo.BackingNetworkType.IMPORTED_T_LOGICAL_SWITCH;
			default:
				return null;
		}
	}

	/**
	 * A null input gives an empty list. Each network id is reduced from URN form with urn2id
	 * before it is stored.
	 */
	public static List<NetworkInfo> toNetworkInfos(final List<OrgVdcNetwork> orgVdcNetworks) {
		if(orgVdcNetworks == null) {
			return Collections.emptyList();
		}
		return orgVdcNetworks.stream()
				.map(n -> new NetworkInfo(VcdApiUtil.urn2id(n.id), n.name, getOrgVdcNetworkSubnets(n), getBackingNetworkType(n.backingNetworkType)))
				.collect(Collectors.toList());
	}

	/**
	 * Org vdc network subnet: gateway and prefix length are copied unchanged, and ranges are
	 * converted with toIpRanges.
	 */
	private static Subnet toSubnet(final com.vmware.vcloud.client.json.model.Subnet subnet) {
		return new Subnet(subnet.gateway, subnet.prefixLength, toIpRanges(subnet.ipRanges));
	}

	/**
	 * Edge gateway subnet: the ranges are copied into a mutable list so that the primary IP can be
	 * added to it.
	 */
	private static Subnet toSubnet(final EdgeGatewaySubnet subnet) {
		final List<IpRange> ipRanges = new ArrayList<>(toIpRanges(subnet.ipRanges));
		if(subnet.primaryIp != null && !NetworkingUtil.validateIpAddressInScope(subnet, subnet.primaryIp)) {
			ipRanges.add(0, new IpRange(subnet.primaryIp, subnet.primaryIp));
		}
		return new Subnet(subnet.gateway, subnet.prefixLength, ipRanges);
	}

	/**
	 * A null ranges object and null values both give an empty list. Each range keeps its start and
	 * end address.
	 */
	private static List<IpRange> toIpRanges(final IpRanges ipRanges) {
		return ipRanges != null && ipRanges.values != null
				? ipRanges.values.stream().map(ip -> new IpRange(ip.startAddress, ip.endAddress)).collect(Collectors.toList())
				: Collections.emptyList();
	}

	/**
	 * Builds a map from vCenter id (URN reduced by urn2id) to vCenter uuid, using an admin query
	 * over the VCENTERS records. listAllowedVcenters uses this map to translate the vCenter
	 * reference of each resource pool.
	 */
	private Map<String, String> listResourceVcenters() {
		final Map<String, String> result = new HashMap<>();
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			client.query.queryAll(QueryType.VCENTERS, QueryFormat.IDRECORDS, null, (QueryResultVirtualCenterRecordType record) ->
					result.put(VcdApiUtil.urn2id(record.getId()), record.getUuid()));
		}
		return result;
	}

	/**
	 * Returns the uuids of the vCenters that back at least one resource pool. The result is a set,
	 * so a vCenter behind several pools appears once.
	 */
	public Set<String> listAllowedVcenters() {
		final Map<String, String> sharedVcenters = listResourceVcenters();
		final String filterByProp = PvdcFilterService.queryTypeToPvdcFieldName.get(QueryType.RESOURCE_POOL);
		// With the pvdc filter enabled, only resource pools of the allowed pvdcs are read,
		// filtered on the field that PvdcFilterService maps for RESOURCE_POOL. Otherwise the
		// filter is null and every pool counts.
		final String pvdcFilter = runtimeConfig.isPvdcFilterEnabled() ? pvdcFilterService.pvdcIdsFilter(filterByProp).build() : null;

		final Set<String> result = new HashSet<>();
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			client.query.queryAll(QueryType.RESOURCE_POOL, QueryFormat.IDRECORDS, pvdcFilter, (QueryResultResourcePoolRecordType record) -> {
				final String vimId = VcdApiUtil.urn2id(record.getVc());
				// A pool whose vCenter id is not in the map is logged as an error and skipped, not
				// added as null.
				if(sharedVcenters.containsKey(vimId)) {
					result.add(sharedVcenters.get(vimId));
				} else {
					log.error("Unknown vim server id: {}", vimId);
				}
			});
		}
		return result;
	}

	/**
	 * Admins must name an org, or a BadUserInput on orgId is thrown. Tenant users are scoped to
	 * their own org further down, so an empty orgId is accepted for them. A null vApp id means the
	 * query filters are used instead of an id lookup.
	 */
	@Override
	public QueryResult<VApp> listApps(final VappQuery query) {
		if(securityHolder.isAdmin() && query.orgId.isEmpty()) {
			throw new BadUserInput("orgId", null);
		}
		return listApps(null, query);
	}

	/**
	 * Also called with a single vApp id by vappDetails and vappTemplateDetails. Only isAdmin
	 * decides the path, so peer system admins take the user branch here.
	 */
	public QueryResult<VApp> listApps(final String vAppId, final VappQuery query) {
		return securityHolder.isAdmin() ? listAppsAdmin(vAppId, query) : listAppsUser(vAppId, query);
	}

	/**
	 * Same org rule as listApps: an admin without orgId gets BadUserInput, and a null id means
	 * filter by the query.
	 */
	@Override
	public QueryResult<VirtualMachine> listVms(final VmQuery query) {
		if(securityHolder.isAdmin() && query.orgId.isEmpty()) {
			throw new BadUserInput("orgId", null);
		}
		return listVms(null, query);
	}

	/**
	 * Admins need an orgId. Admins then use admin org vdc records, and other callers the org vdcs
	 * of their own org.
	 */
	@Override
	public QueryResult<VirtualDC> browseVdcs(final VirtualDataCenterQuery query) {
		if(securityHolder.isAdmin() && query.orgId.isEmpty()) {
			throw new BadUserInput("orgId", null);
		}
		return securityHolder.isAdmin() ? browseVdcsAdmin(query) : browseVdcsUser(query);
	}

	/**
	 * Reads one page of policy references for the vdc and maps each URN id to a uuid, keeping its
	 * name. The results are also added to computePolicyCache, so names seen here can be resolved
	 * later without another call.
	 */
	@Override
	public QueryResult<OrgVdcPlacementPolicy> browsePlacementPolicies(final UUID vdcId, final OrgVdcComputePlacementPolicyQuery query) {
		final QueryResult<EntityReference> references = browseComputePolicyReferences(vdcId, query);
		final QueryResult<OrgVdcPlacementPolicy> result = references.mapItems(x -> new OrgVdcPlacementPolicy(VcdApiUtil.urn2uuid(x.id), x.name));
		computePolicyCache.addPlacementPolicies(result);
		return result;
	}

	/**
	 * Same flow as browsePlacementPolicies. The query's class makes browseComputePolicyReferences
	 * ask for sizing policies only.
	 */
	@Override
	public QueryResult<OrgVdcSizingPolicy> browseSizingPolicies(final UUID vdcId, final OrgVdcComputeSizingPolicyQuery query) {
		final QueryResult<EntityReference> references = browseComputePolicyReferences(vdcId, query);
		final QueryResult<OrgVdcSizingPolicy> result = references.mapItems(x -> new OrgVdcSizingPolicy(VcdApiUtil.urn2uuid(x.id), x.name));
		computePolicyCache.addSizingPolicies(result);
		return result;
	}

	/**
	 * The vdc uuid is passed as a string and ends up in the filter "vdc==<id>".
	 */
	@Override
	public List<StorageProfile> browseStorageProfiles(final UUID vdcId) {
		return securityHolder.isAdmin() ? browseStorageProfilesAdmin(vdcId.toString()) : browseStorageProfilesUser(vdcId.toString());
	}

	/**
	 * The admin path queries admin storage profile records and the user path the tenant ones. Both
	 * then check encryption with a separate call.
	 */
	@Override
	public StorageProfileDetails storageProfileDetails(final UUID profileId) {
		return securityHolder.isAdmin() ? storageProfileDetailsAdmin(profileId.toString()) : storageProfileDetailsUser(profileId.toString());
	}

	/**
	 * Lists pvdc storage profiles with an admin client, restricted by PvdcFilterService's pvdc ids
	 * filter on the field it maps for ADMIN_PVDC_STORAGEPROFILE.
	 */
	protected List<QueryResultProviderVdcStorageProfileRecordType> pvdcStorageProfiles() {
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			final FilterBuilder pvdcFilter = pvdcFilterService.pvdcIdsFilter(PvdcFilterService.queryTypeToPvdcFieldName.get(QueryType.ADMIN_PVDC_STORAGEPROFILE));
			return client.query.query(QueryType.ADMIN_PVDC_STORAGEPROFILE, QueryFormat.IDRECORDS, pvdcFilter.build());
		}
	}

	/**
	 * The sizing-only flag is true only when the query is an OrgVdcComputeSizingPolicyQuery. The
	 * returned offset is rebuilt from the 1-based page number, the same way as in listNetworks.
	 */
	protected QueryResult<EntityReference> browseComputePolicyReferences(final UUID vdcId, final OrgVdcComputePolicyQuery query) {
		try(final JsonVcloudClient jsonClient = jsonVcloudConnector.acquire()) {
			final boolean isSizingOnly = query instanceof OrgVdcComputeSizingPolicyQuery;
			final EntityReferences policies = jsonClient.getOrgVdcComputePolicies(vdcId, isSizingOnly, offset(query), limit(query), buildSort(query));
			return new QueryResult<>(policies.values, policies.resultTotal, (policies.page - 1) * policies.pageSize, policies.pageSize);
		}
	}

	/**
	 * Returns a list of all compute policy references of the requested type for the org vdc,
	 * fetched page by page from the local VCD using an admin session.
	 *
	 * @param vdc org vdc
	 * @param isSizing compute policy type
	 * @return List<EntityReference> references
	 */
	public List<EntityReference> findComputePolicyReferences(final UUID vdc, final boolean isSizing) {
		// Collected across every page with an admin JSON client and no sort.
		final List<EntityReference> foundPolicyRefs = new ArrayList<>();
		try(final JsonVcloudClient jsonVcloudClient = jsonVcloudConnector.acquireAdmin()) {
			final int pageSize = 100;
			int page = 0;
			EntityReferences lastRefs;
			// The offset is pageSize times page, read before page is incremented: 0, 100, 200 and
			// so on. The loop stops when as many references as resultTotal have been collected or
			// page reaches pageCount. With resultTotal 250, three calls are made and 250
			// references are returned.
			do {
				lastRefs = jsonVcloudClient.getOrgVdcComputePolicies(vdc, isSizing, pageSize * (page++), pageSize, Collections.emptyList());
				foundPolicyRefs.addAll(lastRefs.values);
			} while(lastRefs.resultTotal > foundPolicyRefs.size() && page < lastRefs.pageCount);
			return foundPolicyRefs;
		}
	}

	/**
	 * Reads the vdc's list of compute policy references over the XML API, through the admin path
	 * for admins and the tenant path otherwise. It returns the first reference whose URN converts
	 * to policyId, or empty when none matches.
	 */
	public Optional<ReferenceType> findComputePolicyRef(final UUID vdcId, final UUID policyId) {
		try(final VcloudClient vcloudClient = vcloudConnector.acquire()) {
			final String path = securityHolder.isAdmin() ?
					String.format("/admin/vdc/%s/computePolicies", vdcId.toString()) : String.format("/vdc/%s/computePolicies", vdcId.toString());
			// The response is cast to VdcComputePolicyReferencesType, so any other response body
			// fails with ClassCastException.
			final VdcComputePolicyReferencesType refs = (VdcComputePolicyReferencesType)vcloudClient.exchange(HttpMethod.GET, path, null);
			return refs.getVdcComputePolicyReference()
					.stream()
					.filter(r -> policyId.equals(VcdApiUtil.urn2uuid(r.getId())))
					.findFirst();
		}
	}

	/**
	 * Maps each pvdc storage profile record. A null vCenter reference stays null instead of going
	 * through urn2id, while the id and the provider vdc are always converted.
	 */
	public List<PvdcStorageProfile> browsePvdcStorageProfiles() {
		return pvdcStorageProfiles().stream()
				.map(profile -> new PvdcStorageProfile(
						VcdApiUtil.urn2id(profile.getId()),
						profile.getName(),
						profile.getVc() != null ? VcdApiUtil.urn2id(profile.getVc()) : null,
						profile.getStorageProfileMoref(),
						profile.getStorageUsedMB(),
						profile.getStorageTotalMB(),
						profile.isIsEnabled(),
						VcdApiUtil.urn2id(profile.getProviderVdc())))
				.collect(Collectors.toList());
	}

	/**
	 * Served from datastoreCache, so the data is only as fresh as the last refreshDatastores run.
	 */
	public List<Datastore> browseDatastores() {
		return datastoreCache.getDatastores();
	}

	/**
	 * Only moRefs starting with "group-" are accepted, the form this class treats as a datastore
	 * cluster; anything else throws BadUserInput. Members are fetched through the manager API for
	 * the local site with an admin client. refreshDatastoresImpl uses this to fill the member
	 * cache.
	 */
	protected List<DatastoreInfo> retrieveDsClusterMembers(final String vimInstanceUuid, final String dsClusterRef) {
		if (!dsClusterRef.startsWith("group-")) {
			throw new BadUserInput("dsClusterRef", dsClusterRef);
		}
		try (final ManagerClient mgr = managerConnector.acquireAdmin()) {
			return mgr.getDsClusterMembers(runtimeConfig.localSite(), vimInstanceUuid, dsClusterRef);
		}
	}

	/**
	 * Cached counterpart of retrieveDsClusterMembers. It makes no remote call and returns what the
	 * last datastore refresh stored.
	 */
	public List<DatastoreInfo> getDsClusterMembers(final String vimInstanceUuid, final String dsClusterRef) {
		return datastoreCache.getClusterMembers(vimInstanceUuid, dsClusterRef);
	}

	/**
	 * Reads one page of edge gateways for the vdc through the JSON API and converts each one with
	 * toEdgeGateway. The offset is rebuilt from the 1-based page number, as in listNetworks.
	 */
	public QueryResult<EdgeGateway> browseEdgeGateways(final UUID vdcId, final EdgeGatewayQuery query) {
		log.debug("Looking for edge gateways for vdc {}", vdcId);
		try(final JsonVcloudClient client = jsonVcloudConnector.acquire()) {
			final EdgeGateways vcdEdgeGateways = client.getEdgeGateways(vdcId, offset(query), limit(query), buildSort(query));
			final List<EdgeGateway> c4EdgeGateways = vcdEdgeGateways.values.stream()
					.map(e -> toEdgeGateway(e))
					.collect(Collectors.toList());

			log.debug("Found {} edge gateways", c4EdgeGateways.size());
			return new QueryResult<>(c4EdgeGateways, vcdEdgeGateways.resultTotal, (vcdEdgeGateways.page - 1) * vcdEdgeGateways.pageSize, vcdEdgeGateways.pageSize);
		}
	}

	/**
	 * Fetches one gateway by its uuid string with the caller's session.
	 */
	public EdgeGateway getEdgeGateway(final UUID edgeGatewayId) {
		try(final JsonVcloudClient client = jsonVcloudConnector.acquire()) {
			return toEdgeGateway(client.getEdgeGateway(edgeGatewayId.toString()));
		}
	}

	/**
	 * Owner id and name become null when ownerRef is missing. orgRef and gatewayBacking are read
	 * without such a check, so they must be present.
	 */
	private static EdgeGateway toEdgeGateway(final com.vmware.vcloud.client.json.model.EdgeGateway jsonEdgeGateway) {
		final String ownerId = jsonEdgeGateway.ownerRef != null ? VcdApiUtil.urn2id(jsonEdgeGateway.ownerRef.id) : null;
		final String ownerName = jsonEdgeGateway.ownerRef != null ? jsonEdgeGateway.ownerRef.name : null;
		final List<EdgeGatewayUplink> uplinks = getUplinks(jsonEdgeGateway);

		// For subnet allocation use all subnets from all uplinks
		final List<Subnet> uplinkSubnets = uplinks.stream()
				.filter(u -> CollectionUtils.isNotEmpty(u.subnets))
				.flatMap(u -> u.subnets.stream())
				.collect(Collectors.toList());

		// When orgVdc is absent, the vdc id is null but the vdc name falls back to the owner name.
		// The gateway type is carried over by enum constant name, so a backing type with no
		// same-named EdgeGateway.GatewayType constant makes valueOf throw
		// IllegalArgumentException.
		return new EdgeGateway(
				VcdApiUtil.urn2id(jsonEdgeGateway.id),
				jsonEdgeGateway.name,
				VcdApiUtil.urn2id(jsonEdgeGateway.orgRef.id),
				jsonEdgeGateway.orgRef.name,
				jsonEdgeGateway.orgVdc != null ? VcdApiUtil.urn2id(jsonEdgeGateway.orgVdc.id) : null,
				jsonEdgeGateway.orgVdc != null ? jsonEdgeGateway.orgVdc.name : ownerName,
				EdgeGateway.GatewayType.valueOf(jsonEdgeGateway.gatewayBacking.gatewayType.name()),
				uplinkSubnets,
				ownerId,
				ownerName,
				uplinks
		);
	}

	/**
	 * A gateway without uplinks gives an empty list, and then the flattened subnet list in
	 * toEdgeGateway is empty too.
	 */
	private static List<EdgeGatewayUplink> getUplinks(final com.vmware.vcloud.client.json.model.EdgeGateway jsonEdgeGateway) {
		if(jsonEdgeGateway.edgeGatewayUplinks == null) {
			return Collections.emptyList();
		}
		return jsonEdgeGateway.edgeGatewayUplinks.stream()
				.map(u -> toUplink(u))
				.collect(Collectors.toList());
	}

	/**
	 * Subnets default to an empty list. usingIpSpace is a Boolean that may be null, and only TRUE
	 * counts, so null gives false.
	 */
	private static EdgeGatewayUplink toUplink(final com.vmware.vcloud.client.json.model.EdgeGateway.EdgeGatewayUplink uplink) {
		List<Subnet> subnets = Collections.emptyList();
		if(uplink.subnets != null && CollectionUtils.isNotEmpty(uplink.subnets.values)) {
			subnets = uplink.subnets.values.stream().map(s -> toSubnet(s)).collect(Collectors.toList());
		}

		return new EdgeGatewayUplink(uplink.uplinkId, uplink.uplinkName, subnets, Boolean.TRUE.equals(uplink.usingIpSpace));
	}

	/**
	 * Maps each vCenter's id (after urn2id) to its uuid, using the admin client the caller passes
	 * in. Collectors.toMap throws IllegalStateException if two records reduce to the same id.
	 */
	protected static Map<String, String> getVimServerInstanceUuids(final VcloudClient adminClient) {
		final List<QueryResultVirtualCenterRecordType> adminVcs =
				adminClient.query.query(QueryType.ADMIN_VC, QueryFormat.IDRECORDS, null);
		final Map<String, String> vimServerInstanceUuids =
				adminVcs.stream().collect(Collectors.toMap(vc -> VcdApiUtil.urn2id(vc.getId()), vc -> vc.getUuid()));
		return vimServerInstanceUuids;
	}

	/**
	 * Only isAdmin decides the path here, unlike listVmsForVApp, which also sends peer system
	 * admins to the admin query.
	 */
	protected QueryResult<VirtualMachine> listVms(final String id, final VmQuery query) {
		return securityHolder.isAdmin() ? listVmsAdmin(id, query) : listVmsUser(id, query);
	}

	/**
	 * An empty id list returns at once with no query. Admins and peer system admins use the admin
	 * VM query and everyone else the user one. No org name is passed, so org scoping comes only
	 * from orgId.
	 */
	protected List<VirtualMachine> listVmsForVApp(final List<String> vappIds, final Optional<UUID> orgId) {
		if (vappIds.isEmpty()) return Collections.emptyList();
		return listVms(vappIds, !securityHolder.isAdmin() && !securityHolder.isPeerSysAdmin() ? this::listVmsUserImpl
				: this::listVmsAdminImpl, orgId, Optional.empty());
	}

	/**
	 * Admin vApp listing. Without a vApp id, the pvdc/org vdc filter for query.orgId is combined
	 * with each optional query field. Fields left empty are passed to FilterBuilder as empty
	 * Optionals.
	 */
	protected QueryResult<VApp> listAppsAdmin(final String vAppId, final VappQuery query) {
		final Map<String, VApp> result = new LinkedHashMap<>();
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			final FilterBuilder filter;
			if (vAppId != null) {
				filter = filterBuilder().equals("id", vAppId);
			} else {
				// @format:off
				filter = orgVdcFilter("vdc", query.orgId, Optional.empty()).and()
						.equals("org", query.orgId).and()
						.like("name", query.name).and()
						.equals("isDeployed", query.deployed).and()
						.equals("isExpired", query.expired).and()
						.equals("isInMaintenanceMode", query.inMaintenanceMode).and()
						.equals("vdc", query.vdcId).and()
						.like("vdcName", query.vdcName);
				// @format:on
			}
			// Only the single page chosen by the query's offset, limit and sort is read. The VMs
			// of that page are fetched afterwards in their own paged loop.
			final QueryResultRecordsType cloudQuery =
					client.query._query(QueryType.ADMIN_VAPP.val, QueryFormat.IDRECORDS.val, filter.build(),
							offset(query), limit(query), buildSort(query));
			//Collect org ids to resolve org names
			final Set<UUID> orgIds = new HashSet<>();
			// Each record becomes a VApp keyed by id in a LinkedHashMap, which keeps the order of
			// the records in the response. A replication destination, if one exists, marks the
			// vApp as replicated. Its org id is collected for one bulk name lookup.
			cloudQuery.getRecord().stream().map(vapp -> (QueryResultAdminVAppRecordType) vapp.getValue()).forEach(vapp -> {
				final String _vappId = VcdApiUtil.urn2id(vapp.getId());
				final Optional<String> replicationDestination =
						peerReplicationInfoService.vappReplicationDestinationSite(_vappId);
				orgIds.add(UUID.fromString(VcdApiUtil.urn2id(vapp.getOrg())));
				result.put(_vappId, new VApp(_vappId, replicationDestination.isPresent(),
						replicationDestination.orElse(null), vapp.getName(), vapp.isIsDeployed(), vapp.isIsExpired(),
						vapp.isIsInMaintenanceMode(), VcdApiUtil.urn2id(vapp.getOrg()),
						VcdApiUtil.urn2id(vapp.getVdc()), vapp.getVdcName(), vapp.getStatus(),
						vapp.getCreationDate().toGregorianCalendar().getTimeInMillis(), new ArrayList<>()));
			});

			// The vApp ids of this page, in record order, later used as container ids in the VM
			// filter.
			final List<String> vappIds = cloudQuery.getRecord().stream()
					.map(vapp -> vapp.getValue())
					.map(vapp -> VcdApiUtil.urn2id(vapp.getId()))
					.collect(Collectors.toList());
			// An empty page returns at once, skipping the VM and org lookups.
			if (vappIds.isEmpty()) return queryResult(result.values(), cloudQuery, offset(query), limit(query));

			final Optional<UUID> orgId;
			if (vAppId != null) {
				// vApp query by id, we should know it's org
				orgId = Optional.of(orgIds.iterator().next());
			} else {
				// Otherwise we will resolve vms by org that was selected as a query filter
				orgId = query.orgId;
			}
			// VMs come back as a flat list. Each is attached to its vApp by vappId, and a VM whose
			// vApp is not in this page is ignored.
			final List<VirtualMachine> vms = listVmsForVApp(vappIds, orgId);
			vms.forEach(vm -> {
				final VApp vApp = result.get(vm.vappId);
				if (vApp != null) {
					vApp.vms.add(vm);
				}
			});

			// Org names are resolved once for the whole page. A vApp whose org id cannot be
			// resolved gets a null org name from the map.
			final Map<String, String> orgsMap = resolveOrgs(orgIds);
			return queryResult(result.values(), cloudQuery, offset(query), limit(query))
					.mapItems(vApp -> vApp.withOrg(orgsMap.get(vApp.orgId)));
		}
	}

	/**
	 * Uses the caller's session, so tenants see only what the ORGANIZATION query returns for them.
	 * name and displayName are like-filters. Each returned org also refreshes its name in
	 * orgCache.
	 */
	@Override
	public QueryResult<Org> listOrgs(final OrgQuery query) {
		try(final VcloudClient client = vcloudConnector.acquire()) {
			final String filter = filterBuilder().like("name", query.name)
					.and()
					.like("displayName", query.displayName)
					.build();
			final QueryResultRecordsType queryResults = client.query._query(
					QueryType.ORGANIZATION.val,
					QueryFormat.IDRECORDS.val,
					filter,
					offset(query),
					limit(query),
					buildSort(query));

			final Function<QueryResultOrgRecordType, Org> transformer = org -> {
				final UUID orgId = VcdApiUtil.urn2uuid(org.getId());
				orgCache.updateOrg(orgId, org.getName());
				return new Org(orgId.toString(), org.getName(), org.getDisplayName(), org.isIsEnabled());
			};

			return queryResult(queryResults, transformer, offset(query), limit(query));
		}
	}

	@Override
	public Org getOrg(final String org) {
		// Looks up the org by exact name and takes the first match. No match throws
		// OrgNotFoundException. A found org's name is also written to orgCache.
		try(final VcloudClient client = vcloudConnector.acquire()) {
			final Optional<QueryResultOrgRecordType> result = client.query.findFirst(
					QueryType.ORGANIZATION,
					QueryFormat.IDRECORDS,
					filterBuilder().equals("name", org).build());
			if(result.isEmpty()) {
				throw new OrgNotFoundException(org);
			}
			final QueryResultOrgRecordType orgRecord = result.get();
			final UUID orgId = VcdApiUtil.urn2uuid(orgRecord.getId());
			orgCache.updateOrg(orgId, orgRecord.getName());
			return new Org(orgId.toString(), orgRecord.getName(), orgRecord.getDisplayName(), orgRecord.isIsEnabled());
		}
	}

	/**
	 * Reads every org with an admin client, refreshing orgCache for each one and collecting names
	 * in the order the records arrive.
	 */
	public List<String> listOrgNames() {
		final List<String> orgNames = new ArrayList<>();
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			client.query.queryAll(QueryType.ORGANIZATION, QueryFormat.IDRECORDS, null, (QueryResultOrgRecordType org) -> {
				final UUID orgId = VcdApiUtil.urn2uuid(org.getId());
				orgCache.updateOrg(orgId, org.getName());
				orgNames.add(org.getName());
			});
		}
		return orgNames;
	}

	/**
	 * Tenant vApp listing. The filter uses the org vdcs of the caller's org name, never
	 * query.orgId.
	 */
	protected QueryResult<VApp> listAppsUser(final String vAppId, final VappQuery query) {
		final FilterBuilder filter;
		if (vAppId != null) {
			filter = filterBuilder().equals("id", vAppId);
		} else {
			filter = orgVdcFilter("vdc", Optional.empty(), Optional.of(securityHolder.getUserOrg())).and()
					.like("name", query.name).and().equals("isDeployed", query.deployed).and()
					.equals("isExpired", query.expired).and().equals("isInMaintenanceMode", query.inMaintenanceMode)
					.and().equals("vdc", query.vdcId).and().like("vdcName", query.vdcName);
		}

		final Map<String, VApp> result = new LinkedHashMap<>();
		try(final VcloudClient client = vcloudConnector.acquire()) {
			final QueryResultRecordsType cloudQuery =
					client.query._query(QueryType.VAPP.val, QueryFormat.IDRECORDS.val, filter.build(), offset(query),
							limit(query), buildSort(query));

			// currentOrgId throws for admins, so only non-admin callers can get here. Org id and
			// name come from the session, not from each record.
			final String orgId = currentOrgId();
			final String org = securityHolder.getUserOrg();
			// Same keyed, order-keeping mapping as in listAppsAdmin, without per-record org ids.
			cloudQuery.getRecord().stream().map(vapp -> (QueryResultVAppRecordType) vapp.getValue()).forEach(vapp -> {
				final String _vappId = VcdApiUtil.urn2id(vapp.getId());
				final Optional<String> replicationDestination =
						peerReplicationInfoService.vappReplicationDestinationSite(_vappId);
				result.put(_vappId, new VApp(_vappId, replicationDestination.isPresent(),
						replicationDestination.orElse(null), vapp.getName(), vapp.isIsDeployed(), vapp.isIsExpired(),
						vapp.isIsInMaintenanceMode(), orgId, org, VcdApiUtil.urn2id(vapp.getVdc()), vapp.getVdcName(),
						vapp.getStatus(), vapp.getCreationDate().toGregorianCalendar().getTimeInMillis(),
						new ArrayList<>()));
			});

			// There is no early return for an empty page here. listVmsForVApp returns an empty
			// list for no ids, so the result is the same.
			final List<String> vappIds = cloudQuery.getRecord().stream()
					.map(vapp -> vapp.getValue())
					.map(vapp -> VcdApiUtil.urn2id(vapp.getId()))
					.collect(Collectors.toList());
			// Ensure all the results are from user Org
			final List<VirtualMachine> vms = listVmsForVApp(vappIds, Optional.of(UUID.fromString(orgId)));
			vms.forEach(vm -> {
				final VApp vApp = result.get(vm.vappId);
				if (vApp != null) {
					vApp.vms.add(vm);
				}
			});

			return queryResult(result.values(), cloudQuery, offset(query), limit(query));
		}
	}

	/**
	 * Lists vms in paged manner with 1000 records per page. Restricts found Vms to specified vApps (vappId == vm.container)
	 * and to the org vdcs of the given org id or org name.
	 * provider function is a function that performs actual query to the /api/query
	 */
	protected List<VirtualMachine> listVms(final List<String> vappIds, final VmsProvider provider, final Optional<UUID> orgId, final Optional<String> orgName) {
		// The org vdc filter is ANDed with a group that matches any of the given vApp ids as
		// container. The whole id list goes into this one filter.
		final FilterBuilder filter = orgVdcFilter("vdc", orgId, orgName).and()
				.group(f -> vappIds.forEach(vappId -> f.or().equals("container", vappId)));
		// The sort comes from an empty VmQuery, so every page of the loop is requested with the
		// same ordering.
		final List<NameValuePair> sort = buildSort(new VmQuery());
		// Pages of 1000 records: with a total of 2500 the offsets are 0, 1000 and 2000, and the
		// loop ends when offset 2500 is no longer below the total.
		Optional<Integer> limit = Optional.of(1000);
		Optional<Integer> offset = Optional.of(0);
		// A HashSet gathers the pages. A VM returned on two pages is kept once if VirtualMachine
		// equality treats the copies as equal, and the returned list has no set order.
		final Set<VirtualMachine> vms = new HashSet<>();
		QueryResult<VirtualMachine> queryResult;
		do {
			queryResult = provider.get(filter.build(), limit, offset, sort);
			vms.addAll(queryResult.items);
			// The offset advances by the number of items actually returned, not by the limit.
			offset = Optional.of(offset.get() + queryResult.items.size());
		} while (offset.get() < queryResult.total);
		return new ArrayList<>(vms);
	}

	/**
	 * Lets listVms page through either listVmsAdminImpl or listVmsUserImpl, which share this
	 * parameter list.
	 */
	@FunctionalInterface
	private static interface VmsProvider {
		QueryResult<VirtualMachine> get(String filter, Optional<Integer> limit, Optional<Integer> offset, List<NameValuePair> sort);
	}

	/**
	 * Admin VM listing. isVAppTemplate false keeps out VMs that belong to vApp templates. Org, vdc
	 * and encryption filters apply only when the query sets them. A VM id replaces all of these
	 * with a single id match.
	 */
	protected QueryResult<VirtualMachine> listVmsAdmin(final String vmId, final VmQuery query) {
		final FilterBuilder filter;
		if (vmId != null) {
			filter = filterBuilder().equals("id", vmId);
		} else {
			// @format:off
			filter = orgVdcFilter("vdc", query.orgId, Optional.empty()).and()
					.equals("isVAppTemplate", "false").and()
					.equals("org", query.orgId).and()
					.equals("vdc", query.vdcId).and()
					.equals("encrypted", query.encrypted);
			if (ObjectUtil.isNotBlank(query.name)) {
				// match either the VM name or the name of its vApp
				filter.and().group(f -> f.like("name", query.name).or().like("containerName", query.name));
			}
			// @format:on
		}
		return listVmsAdminImpl(filter.build(), query.limit, query.offset, buildSort(query));
	}

	/**
	 * The admin client is closed before the records are mapped. The mapping needs only the
	 * returned records plus the replication and org lookups.
	 */
	protected QueryResult<VirtualMachine> listVmsAdminImpl(final String filter, final Optional<Integer> limit, final Optional<Integer> offset, final List<NameValuePair> sort) {
		final List<VirtualMachine> result = new ArrayList<>();
		final QueryResultRecordsType queryResults;
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			queryResults = client.query._query(QueryType.ADMIN_VM.val, QueryFormat.IDRECORDS.val, filter, offset(offset), limit(limit), sort);
		}
		//Collect org ids to resolve org names
		final Set<UUID> orgIds = new HashSet<>();
		// Each record's org id is kept for one bulk name lookup. Memory in MB and CPU count are
		// narrowed to int.
		queryResults.getRecord().stream().map(vm -> (QueryResultAdminVMRecordType) vm.getValue()).forEach(vm -> {
			final String vmId = VcdApiUtil.urn2id(vm.getId());
			final Optional<String> replicationDestination =
					peerReplicationInfoService.vmReplicationDestinationSite(vmId);
			orgIds.add(UUID.fromString(VcdApiUtil.urn2id(vm.getOrg())));
			result.add(new VirtualMachine(vmId, replicationDestination.isPresent(),
					replicationDestination.orElse(null), vm.getName(), VcdApiUtil.urn2id(vm.getContainer()),
					vm.getContainerName(), vm.getMemoryMB().intValue(), vm.getNumberOfCpus().intValue(),
					VcdApiUtil.urn2id(vm.getOrg()), VcdApiUtil.urn2id(vm.getVdc()), vm.getGuestOs(), vm.getStatus(),
					vm.isEncrypted(), vm.getVmSizingPolicyId(), vm.getVmPlacementPolicyId()));
		});
		// Org names are added with withOrg. An org id missing from the map gives a null name.
		final Map<String, String> orgsMap = resolveOrgs(orgIds);
		return queryResult(result, queryResults, offset(offset), limit(limit))
				.mapItems(vm -> vm.withOrg(orgsMap.get(vm.orgId)));
	}

	/**
	 * Tenant VM listing, restricted through orgVdcFilter to the org vdcs of the caller's org name.
	 * query.orgId plays no part in this filter.
	 */
	protected QueryResult<VirtualMachine> listVmsUser(final String vmId, final VmQuery query) {
		final FilterBuilder filter;
		if (vmId != null) {
			filter = filterBuilder().equals("id", vmId);
		} else {
			filter = orgVdcFilter("vdc", Optional.empty(), Optional.of(securityHolder.getUserOrg())).and()
					.equals("isVAppTemplate", "false").and().equals("vdc", query.vdcId).and()
					.equals("encrypted", query.encrypted);
			if (ObjectUtil.isNotBlank(query.name)) {
				// match either the VM name or the name of its vApp
				filter.and().group(f -> f.like("name", query.name).or().like("containerName", query.name));
			}
		}
		return listVmsUserImpl(filter.build(), query.limit, query.offset, buildSort(query));
	}

	/**
	 * Uses the non-admin VM query type with the caller's session. It is reached directly or as the
	 * VmsProvider for non-admin callers.
	 */
	protected QueryResult<VirtualMachine> listVmsUserImpl(final String filter, final Optional<Integer> limit, final Optional<Integer> offset, final List<NameValuePair> sort) {
		final List<VirtualMachine> result = new ArrayList<>();
		try(final VcloudClient client = vcloudConnector.acquire()) {
			final QueryResultRecordsType queryResults =
					client.query._query(QueryType.VM.val, QueryFormat.IDRECORDS.val, filter, offset(offset), limit(limit), sort);
			// VMs visible to a tenant user are reported with the user's org
			final String currentOrgId = currentOrgId();
			final String org = securityHolder.getUserOrg();
			queryResults.getRecord().stream().map(vm -> (QueryResultVMRecordType) vm.getValue()).forEach(vm -> {
				final String vmId = VcdApiUtil.urn2id(vm.getId());
				final Optional<String> replicationDestination =
						peerReplicationInfoService.vmReplicationDestinationSite(vmId);
				result.add(new VirtualMachine(vmId, replicationDestination.isPresent(),
						replicationDestination.orElse(null), vm.getName(), VcdApiUtil.urn2id(vm.getContainer()),
						vm.getContainerName(), vm.getMemoryMB().intValue(), vm.getNumberOfCpus().intValue(),
						currentOrgId, org, VcdApiUtil.urn2id(vm.getVdc()), vm.getGuestOs(), vm.getStatus(),
						vm.isEncrypted(), vm.getVmSizingPolicyId(), vm.getVmPlacementPolicyId()));
			});
			return queryResult(result, queryResults, offset(offset), limit(limit));
		}
	}

	/**
	 * Lists all vms within vApps, restricted to the org vdcs of the named org.
	 */
	protected List<VirtualMachine> listVmsForVApps(final List<String> vappIds, final String orgName) {
		// Scopes VMs by org name instead of org id. Only isAdmin chooses the admin query here, so
		// a peer system admin takes the user query in this method.
		if (vappIds.isEmpty()) return Collections.emptyList();
		return listVms(vappIds, securityHolder.isAdmin() ? this::listVmsAdminImpl : this::listVmsUserImpl,
				Optional.empty(), Optional.of(orgName));
	}


	@Override
	public QueryResult<VAppTemplate> listVAppTemplates(VappTemplateQuery query) {
		// Every caller must give a catalogId, and admins must also give an orgId. Each missing
		// field is reported as BadUserInput.
		if(securityHolder.isAdmin() && query.orgId.isEmpty()) {
			throw new BadUserInput("orgId", null);
		}

		if (query.catalogId == null) {
			throw new BadUserInput("catalogId",null);
		}

		return listVAppTemplates(null, query);
	}

	protected QueryResult<VAppTemplate> listVAppTemplates(final String vAppTemplateId, final VappTemplateQuery query) {
		// Tenant users take the user path. Admins and peer system admins take the admin path,
		// which reads catalog items with admin queries.
		return !securityHolder.isAdmin() && !securityHolder.isPeerSysAdmin() ? listVAppTemplatesUser(vAppTemplateId, query) : listVAppTemplatesAdmin(vAppTemplateId, query);
	}

	protected QueryResult<VAppTemplate> listVAppTemplatesAdmin(final String vAppTemplateId, final VappTemplateQuery query) {
		final Map<String, VAppTemplate> result = new LinkedHashMap<>();
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			final String filter;
			// By id, the filter matches the catalog item's entity. Otherwise only vapptemplate
			// items are kept, limited to the catalog, the org, the optional name and vdc fields,
			// and the pvdc/org vdc filter.
			if(vAppTemplateId != null) {
				filter = FilterBuilder.filterBuilder().equals("entity", vAppTemplateId).build();
			} else {
				// @format:off
				filter = orgVdcFilter("vdc", query.orgId, Optional.empty()).and()
						.equals("catalog", query.catalogId).and()
						.equals("org", query.orgId).and()
						.like("name", query.name).and()
						.equals("vdc", query.vdcId).and()
						.like("vdcName", query.vdcName).and()
						.equals("entityType", "vapptemplate")
						.build();
				// @format:on
			}
			// RECORDS format is used, not IDRECORDS, so references arrive as hrefs and are
			// converted with href2id below.
			final QueryResultRecordsType queryResults = client.query._query(QueryType.ADMIN_CATALOG_ITEM.val,
					QueryFormat.RECORDS.val,
					filter,
					offset(query),
					limit(query),
					buildSort(query));

			//Collect org ids to resolve org names
			final Set<UUID> orgIds = new HashSet<>();
			queryResults.getRecord().stream().map(vappTemplate -> (QueryResultAdminCatalogItemRecordType) vappTemplate.getValue()).forEach(vappTemplate -> {
				String _vAppTemplateId = VcdApiUtil.href2id(vappTemplate.getEntity());
				// Text up to and including the first hyphen is dropped, so "prefix-abc-1" becomes
				// "abc-1". With no hyphen, indexOf gives -1 and the whole id is kept.
				_vAppTemplateId = _vAppTemplateId.substring(_vAppTemplateId.indexOf('-') + 1);
				final Optional<String> replicationDestination =
						peerReplicationInfoService.vappReplicationDestinationSite(_vAppTemplateId);
				// The org reference is also an href here. Its id must parse as a UUID, or
				// UUID.fromString throws.
				orgIds.add(UUID.fromString(VcdApiUtil.href2id(vappTemplate.getOrg())));
				result.put(_vAppTemplateId,
						new VAppTemplate(_vAppTemplateId, VcdApiUtil.href2id(vappTemplate.getOrg()), vappTemplate.getName(),
								VcdApiUtil.href2id(vappTemplate.getVdc()),
								vappTemplate.getVdcName(),
								VcdApiUtil.href2id(vappTemplate.getCatalog()),
								vappTemplate.getCatalogName(),
								VcdApiUtil.href2id(vappTemplate.getHref()),
								vappTemplate.getCreationDate().toGregorianCalendar().getTimeInMillis(),
								replicationDestination.isPresent(),
								new ArrayList<>()));
			});
			// An empty result returns before the VM lookup, as in listAppsAdmin.
			if(result.isEmpty()) return queryResult(result.values(), queryResults, offset(query), limit(query));


			final Optional<UUID> orgId;
			if (vAppTemplateId != null) {
				// vAppTemplate query by id, we should know it's org
				orgId = Optional.of(orgIds.iterator().next());
			} else {
				// Otherwise we will resolve vms by org that was selected as a query filter
				orgId = query.orgId;
			}
			// Template ids serve as the container ids in the VM filter, and VMs are attached to
			// templates by vappId.
			final List<VirtualMachine> vms = listVmsForVApp(new ArrayList<>(result.keySet()), orgId);
			vms.forEach(vm -> {
				final VAppTemplate vAppTemplate = result.get(vm.vappId);
				if (vAppTemplate != null) {
					vAppTemplate.vms.add(vm);
				}
			});
			return queryResult(result.values(), queryResults, offset(query), limit(query));
		}
	}

	protected QueryResult<VAppTemplate> listVAppTemplatesUser(final String vAppTemplateId, final VappTemplateQuery query) {
		// Tenant template listing. orgName starts as the caller's org and may be replaced by the
		// catalog's owning org below.
		try(final VcloudClient client = vcloudConnector.acquire()) {
			final Map<String, VAppTemplate> result = new LinkedHashMap<>();
			FilterBuilder filter = filterBuilder();
			String orgName = securityHolder.getUserOrg();
			if(vAppTemplateId != null) {
				filter = filter.equals("entity", vAppTemplateId);
			} else {
				// With the pvdc filter enabled, the catalog is looked up first. Its org name then
				// drives both the org vdc filter and the later VM lookup.
				if (runtimeConfig.isPvdcFilterEnabled()) {
					// first we need to get the org name of the catalog
					final FilterBuilder filterCatalogs = filterBuilder().equals("id", query.catalogId);
					QueryResultRecordsType queryCatalogs =
							client.query._query(QueryType.CATALOG.val, QueryFormat.RECORDS.val, filterCatalogs.build(),
									offset(query), limit(query), buildSort(query));
					// Exactly one catalog must match the id: none throws CatalogNotFoundException
					// and several throw RuntimeException.
					if (queryCatalogs.getRecord().isEmpty()) {
						throw new CatalogNotFoundException(query.catalogId.toString());
					}
					if (queryCatalogs.getRecord().size() > 1) {
						throw new RuntimeException("Too many catalogs found for query with id : " + query.catalogId);
					}
					orgName = ((QueryResultCatalogRecordType)queryCatalogs.getRecord().get(0).getValue()).getOrgName();
					filter = orgVdcFilter("vdc", Optional.empty(), Optional.of(orgName));
				}

				// Restricts to vapptemplate items of the requested catalog, with the optional name
				// and vdc fields.
				filter = filter.equals("catalog", query.catalogId).and()
						.like("name", query.name).and()
						.equals("vdc", query.vdcId).and()
						.like("vdcName", query.vdcName).and()
						.equals("entityType", "vapptemplate");
			}
			final QueryResultRecordsType queryResults = client.query._query(QueryType.CATALOG_ITEM.val,
					QueryFormat.RECORDS.val,
					filter.build(),
					offset(query),
					limit(query),
					buildSort(query));
			// Tenant records carry no org id, so org id is null in these templates. The id is
			// trimmed after its first hyphen, as in the admin branch.
			queryResults.getRecord().stream().map(template -> (QueryResultCatalogItemRecordType) template.getValue()).forEach(vappTemplate -> {
				String _vappTemplateId = VcdApiUtil.href2id(vappTemplate.getEntity());
				_vappTemplateId = _vappTemplateId.substring(_vappTemplateId.indexOf('-') + 1);
				final Optional<String> replicationDestination =
						peerReplicationInfoService.vappReplicationDestinationSite(_vappTemplateId);
				result.put(_vappTemplateId,
						new VAppTemplate(_vappTemplateId, null, vappTemplate.getName(),
								VcdApiUtil.href2id(vappTemplate.getVdc()),
								vappTemplate.getVdcName(),
								VcdApiUtil.href2id(vappTemplate.getCatalog()),
								vappTemplate.getCatalogName(),
								VcdApiUtil.href2id(vappTemplate.getHref()),
								vappTemplate.getCreationDate().toGregorianCalendar().getTimeInMillis(),
								replicationDestination.isPresent(),
								new ArrayList<>()));
			});

			final List<VirtualMachine> vms;
			// If the catalog's org differs from the caller's, which can happen only with the pvdc
			// filter on, VMs are listed by that org name. Otherwise they are listed by the
			// caller's own org id.
			if (runtimeConfig.isPvdcFilterEnabled() && !securityHolder.getUserOrg().equals(orgName)) {
				vms = listVmsForVApps(new ArrayList<>(result.keySet()), orgName);
			}
			else {
				// Ensure all the results are from user Org
				vms = listVmsForVApp(new ArrayList<>(result.keySet()), Optional.of(UUID.fromString(currentOrgId())));
			}
			vms.forEach(vm -> {
				final VAppTemplate vAppTemplate = result.get(vm.vappId);
				if (vAppTemplate != null) {
					vAppTemplate.vms.add(vm);
				}
			});

			return queryResult(result.values(), queryResults, offset(query), limit(query));

		}
	}

	/**
	 * Get vdc id -> provider type map
	 *
	 * @param query query
	 * @return vdc id to provider type map
	 */
	public Map<UUID, String> getVdcsNetworkProviderAdmin(final VirtualDataCenterQuery query) {
		// Passes a null filter, so the map covers every org vdc record the admin query returns.
		return this.getVdcsNetworkProviderAdmin((String)null);
	}

	/**
	 * Get providerType for vdc with given id
	 *
	 * @param vdcId vdc id to get provider for
	 * @return provider type of specified oVdc
	 */
	public String getVdcsNetworkProviderAdmin(final UUID vdcId) {
		// Builds the filter "id==<uuid>" and reads that key from the map. A vdc that is not found
		// gives null.
		final String filter = "id==" + vdcId.toString();
		return this.getVdcsNetworkProviderAdmin(filter).get(vdcId);
	}

	public Map<UUID, String> getVdcsNetworkProviderAdmin(final String filter) {
		// We are running paged query with all items to get records
		final Map<UUID, String> result = new HashMap<>();

		// @format:off
		final Consumer<QueryResultAdminVdcRecordType> fillQueryResults = vdc -> {
            // The vdc id is reduced from URN form and must parse as a UUID. A later record with
            // the same id overwrites an earlier one.
            result.put(UUID.fromString(VcdApiUtil.urn2id(vdc.getId())), vdc.getNetworkProviderType());
        };
		// Uses the admin org vdc query type with an admin client. A null filter reads all records.
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			client.query.queryAll(
					QueryType.ADMIN_ORGVDC,
					QueryFormat.IDRECORDS,
					filter,
					fillQueryResults::accept);
		}
		// @format:on

		return result;
	}
	/**
	 * Admin vdc listing, scoped by buildVdcFilter to query.orgId.
	 */
	protected QueryResult<VirtualDC> browseVdcsAdmin(final VirtualDataCenterQuery query) {
		final String filter = buildVdcFilter(query, query.orgId);
		// Each record also refreshes the vdc name in orgVdcCache. The VM quota comes from
		// vdcIdToVmQuotaCache and is null for vdcs the last quota refresh did not store.
		final Function<QueryResultAdminVdcRecordType, VirtualDC> transformer = vdc -> {
			final UUID ovdcId = VcdApiUtil.urn2uuid(vdc.getId());
			orgVdcCache.updateOvdc(ovdcId, vdc.getName());
			return new VirtualDC(
					ovdcId,
					vdc.getName(),
					vdc.getStatus(),
					vdc.getOrgName(),
					vdc.getCpuUsedMhz(),
					vdc.getCpuLimitMhz(),
					vdc.getCpuAllocationMhz(),
					vdc.getMemoryUsedMB(),
					vdc.getMemoryLimitMB(),
					vdc.getMemoryAllocationMB(),
					vdc.getStorageUsedMB(),
					vdc.getStorageLimitMB(),
					vdc.getNumberOfVMs(),
					vdcIdToVmQuotaCache.get(ovdcId),
					vdc.isIsEnabled());
		};

		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			final QueryResultRecordsType queryResults = client.query._query(
					QueryType.ADMIN_ORGVDC.val,
					QueryFormat.IDRECORDS.val,
					filter,
					offset(query),
					limit(query),
					buildSort(query));

			return queryResult(queryResults, transformer, offset(query), limit(query));
		}
	}

	protected QueryResult<VirtualDC> browseVdcsUser(final VirtualDataCenterQuery query) {
		try(final VcloudClient client = vcloudConnector.acquire()) {
			// The org id comes from the session through currentOrgId, so only non-admins can use
			// this path.
			final String filter = buildVdcFilter(query, Optional.of(UUID.fromString(currentOrgId())));

			final QueryResultRecordsType queryResults =
					client.query._query(QueryType.ORGVDC.val, QueryFormat.IDRECORDS.val, filter, offset(query),
							limit(query), buildSort(query));
			// Same mapping and cache side effects as the admin transformer, but from tenant org
			// vdc records.
			final Function<QueryResultOrgVdcRecordType, VirtualDC> transformer = vdc -> {
				final UUID ovdcId = VcdApiUtil.urn2uuid(vdc.getId());
				orgVdcCache.updateOvdc(ovdcId, vdc.getName());
				return new VirtualDC(ovdcId, vdc.getName(), vdc.getStatus(), vdc.getOrgName(), vdc.getCpuUsedMhz(),
						vdc.getCpuLimitMhz(), vdc.getCpuAllocationMhz(), vdc.getMemoryUsedMB(), vdc.getMemoryLimitMB(),
						vdc.getMemoryAllocationMB(), vdc.getStorageUsedMB(), vdc.getStorageLimitMB(),
						vdc.getNumberOfVMs(), vdcIdToVmQuotaCache.get(ovdcId), vdc.isIsEnabled());
			};

			return queryResult(queryResults, transformer, offset(query), limit(query));
		}
	}

	private String buildVdcFilter(final VirtualDataCenterQuery query, final Optional<UUID> orgId)  {
		// Only vdcs with status READY are kept, further narrowed by the optional name and enabled
		// flags.
		FilterBuilder filterBuilder = orgVdcFilter("id", orgId, Optional.empty()).and().equals("status", "READY")
				.and().like("name", query.name).and()
				.equals("isEnabled", query.enabled);

		// Admins running without the pvdc filter also get an explicit equality on org.
		if(securityHolder.isAdmin() && !runtimeConfig.isPvdcFilterEnabled()) {
			filterBuilder = filterBuilder.and().equals("org", orgId);
		}
		return filterBuilder.build();
	}

	//==========================================
	// Periodical local VCloud data refresh
	//==========================================

	protected void refreshStorageProfiles() {
		// Does nothing until the service is configured. Every exception is caught so that the
		// scheduled task keeps running. The stack trace is logged only at trace level; otherwise
		// only the message is logged at warn.
		try {
			if(!configService.isConfigured().isConfigured) {
				return;
			}

			refreshStorageProfilesImpl();
		} catch(Exception e) {
			if(log.isTraceEnabled()) {
				log.trace("Unable to refresh storage profiles", e);
			} else {
				log.warn("Unable to refresh storage profiles " + e.getMessage());
			}
		}
	}

	/**
	 * Reads every admin org vdc storage profile. After the client is closed, the full list goes to
	 * storageProfileCache in one call, and the same list is returned.
	 */
	protected List<QueryResultAdminOrgVdcStorageProfileRecordType> refreshStorageProfilesImpl() {
		final List<QueryResultAdminOrgVdcStorageProfileRecordType> profiles = new ArrayList<>();
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			client.query.queryAll(
					QueryType.ADMIN_ORGVDC_STORAGEPROFILE,
					QueryFormat.IDRECORDS,
					null,
					(QueryResultAdminOrgVdcStorageProfileRecordType storageProfile) -> profiles.add(storageProfile));
		}

		storageProfileCache.profiles(profiles);
		return profiles;
	}

	/**
	 * Storage profiles of one vdc, read with an admin client. Each name is also stored in
	 * storageProfileCache.
	 */
	protected List<StorageProfile> browseStorageProfilesAdmin(final String vdcId) {
		final List<StorageProfile> result = new ArrayList<>();
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			client.query.<QueryResultAdminOrgVdcStorageProfileRecordType>query(
					QueryType.ADMIN_ORGVDC_STORAGEPROFILE,
					QueryFormat.IDRECORDS,
					"vdc==" + vdcId).forEach(storageProfile -> {
				final String id = VcdApiUtil.urn2id(storageProfile.getId());
				// The default profile is inserted at index 0 and the others are appended. Records
				// A, B (default) and C give [A], then [B, A], then [B, A, C]. If several profiles
				// are default, the last one read ends up first.
				result.add(
						(storageProfile.isIsDefaultStorageProfile() ? 0 : result.size()),
						new StorageProfile(
								id,
								storageProfile.getName(),
								storageProfile.getStorageUsedMB().intValue(),
								storageProfile.getStorageLimitMB().intValue(),
								storageProfile.isIsEnabled()));

				storageProfileCache.updateProfile(id, storageProfile.getName());
			});
		}
		return result;
	}

	/**
	 * Tenant counterpart of browseStorageProfilesAdmin, with the same default-first ordering and
	 * cache updates.
	 */
	protected List<StorageProfile> browseStorageProfilesUser(final String vdcId) {
		final List<StorageProfile> result = new ArrayList<>();
		try(final VcloudClient client = vcloudConnector.acquire()) {
			client.query.<QueryResultOrgVdcStorageProfileRecordType>query(
					QueryType.ORGVDC_STORAGEPROFILE,
					QueryFormat.IDRECORDS,
					"vdc==" + vdcId).forEach(storageProfile -> {
				final String id = VcdApiUtil.urn2id(storageProfile.getId());
				result.add(
						(storageProfile.isIsDefaultStorageProfile() ? 0 : result.size()),
						new StorageProfile(
								id,
								storageProfile.getName(),
								storageProfile.getStorageUsedMB().intValue(),
								storageProfile.getStorageLimitMB().intValue(),
								storageProfile.isIsEnabled()));

				storageProfileCache.updateProfile(id, storageProfile.getName());
			});
		}
		return result;
	}

	/**
	 * True only when the capability list is present and one value equals "VSphere/Encryption"
	 * exactly. The call always uses an admin JSON session, whoever the caller is.
	 */
	public boolean isEncryptionEnabledPolicy(final String storageProfileId) {
		try (final JsonVcloudClient client = jsonVcloudConnector.acquireAdmin()) {
			final OvdcStoragePolicyCapabilities capabilities = client.getStoragePolicyCapabilities(storageProfileId);
			return capabilities.values != null && capabilities.values.stream().anyMatch(c -> "VSphere/Encryption".equals(c.value));
		}
	}

	/**
	 * Reads the storage policy with an admin JSON session and returns its default flag.
	 */
	public boolean isDefaultStoragePolicy(final String storageProfileId) {
		try (final JsonVcloudClient client = jsonVcloudConnector.acquireAdmin()) {
			final OvdcStoragePolicy policy = client.getStoragePolicy(storageProfileId);
			return policy.isDefaultStoragePolicy;
		}
	}

	/**
	 * Looks up one profile by id with an admin client.
	 */
	protected StorageProfileDetails storageProfileDetailsAdmin(final String profileId) {
		final List<QueryResultAdminOrgVdcStorageProfileRecordType> result;
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			result = client.query.query(
					QueryType.ADMIN_ORGVDC_STORAGEPROFILE,
					QueryFormat.IDRECORDS,
					filterBuilder().equals("id", profileId).build());
		}

		// A null or empty result throws StorageProfileNotFoundException. Otherwise the first
		// record is used.
		if(result == null || result.isEmpty()) {
			throw new StorageProfileNotFoundException(profileId);
		}

		final QueryResultAdminOrgVdcStorageProfileRecordType storageProfile = result.get(0);
		final Number usedMB = storageProfile.getStorageUsedMB();
		final Number limitMB = storageProfile.getStorageLimitMB();
		// Used and limit MB are narrowed to int. Encryption is checked by a second call with the
		// same profile id.
		return new StorageProfileDetails(
				VcdApiUtil.urn2id(storageProfile.getId()),
				storageProfile.getName(),
				usedMB.intValue(),
				limitMB.intValue(),
				storageProfile.isIsEnabled(),
				isEncryptionEnabledPolicy(profileId));
	}

	/**
	 * Tenant counterpart of storageProfileDetailsAdmin, with the same not-found rule and
	 * encryption check.
	 */
	protected StorageProfileDetails storageProfileDetailsUser(final String profileId) {
		final List<QueryResultOrgVdcStorageProfileRecordType> result;
		try(final VcloudClient client = vcloudConnector.acquire()) {
			result = client.query.query(
					QueryType.ORGVDC_STORAGEPROFILE,
					QueryFormat.IDRECORDS,
					filterBuilder().equals("id", profileId).build());
		}

		if(result == null || result.isEmpty()) {
			throw new StorageProfileNotFoundException(profileId);
		}

		final QueryResultOrgVdcStorageProfileRecordType storageProfile = result.get(0);
		final Number usedMB = storageProfile.getStorageUsedMB();
		final Number limitMB = storageProfile.getStorageLimitMB();
		return new StorageProfileDetails(
				VcdApiUtil.urn2id(storageProfile.getId()),
				storageProfile.getName(),
				usedMB.intValue(),
				limitMB.intValue(),
				storageProfile.isIsEnabled(),
				isEncryptionEnabledPolicy(profileId));
	}

	protected void refreshOvdcs() {
		// Same guard as refreshStorageProfiles: it is skipped until the service is configured, and
		// failures are logged, not thrown.
		try {
			if(!configService.isConfigured().isConfigured) {
				return;
			}

			refreshOvdcsImpl();
		} catch(Exception e) {
			if(log.isTraceEnabled()) {
				log.trace("Unable to refresh oVDCs", e);
			} else {
				log.warn("Unable to refresh oVDCs {}", e.getMessage());
			}
		}
	}

	/**
	 * Collects references to every admin org vdc; the callback returns true to ask for the next
	 * one. After the client is closed, the whole list goes to orgVdcCache.refresh.
	 */
	protected void refreshOvdcsImpl() {
		final List<ReferenceType> recs = new ArrayList<>();
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			client.query.references(QueryType.ADMIN_ORGVDC, null, rec -> {
				recs.add(rec);
				return true;
			});
		}
		orgVdcCache.refresh(recs);
	}

	protected void refreshOrgs() {
		// Same guard and logging as the other refresh wrappers.
		try {
			if(!configService.isConfigured().isConfigured) {
				return;
			}

			refreshOrgsImpl();
		} catch(Exception e) {
			if(log.isTraceEnabled()) {
				log.trace("Unable to refresh orgs", e);
			} else {
				log.warn("Unable to refresh orgs {}", e.getMessage());
			}
		}
	}

	/**
	 * Collects references to every org and hands the full list to orgCache.refresh after the
	 * client is closed.
	 */
	protected void refreshOrgsImpl() {
		final List<ReferenceType> recs = new ArrayList<>();
		try (final VcloudClient client = vcloudConnector.acquireAdmin()) {
			client.query.references(QueryType.ORGANIZATION, null, rec -> {
				recs.add(rec);
				return true;
			});
		}
		orgCache.refresh(recs);
	}

	protected void refreshDatastores() {
		// Same guard and logging as the other refresh wrappers.
		try {
			if (!configService.isConfigured().isConfigured) {
				return;
			}

			refreshDatastoresImpl();
		} catch (Exception e) {
			if (log.isTraceEnabled()) {
				log.trace("Unable to refresh datastores", e);
			} else {
				log.warn("Unable to refresh datastores {}", e.getMessage());
			}
		}
	}

	protected void refreshDatastoresImpl() {
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			// The vCenter uuid map is built once with the same admin client and reused for every
			// datastore.
			final Map<String, String> vimServerInstanceUuids = getVimServerInstanceUuids(client);
			refreshDatastoresImpl(client, vimServerInstanceUuids);
		}

		// If there is a need to refresh datastore cluster members on this site, do it after datastores
		// cache has been updated so we can get the complete datastore information set
		final Map<String, List<DatastoreInfo>> memberCache = new HashMap<>();
		for (Datastore datastore : datastoreCache.getDatastores()) {
			// Only datastores whose moRef starts with "group-" are asked for members. A failure
			// for one cluster is logged and leaves that cluster out, while the others still go
			// into the cache update.
			if (datastore.moRef.startsWith("group-")) {
				try {
					memberCache.put(datastore.id,
							retrieveDsClusterMembers(datastore.vimServerInstanceUuid, datastore.moRef));
				} catch (RuntimeException e) {
					log.error("Failed to update cluster member cache for {}", datastore, e);
				}
			}
		}
		// The member map replaces the cache content in one call, even when it is empty.
		datastoreCache.updateClusterMemberCache(memberCache);
	}

	protected void refreshDatastoresImpl(final VcloudClient adminClient, final Map<String, String> vimServerInstanceUuids) {
		// All datastore records for this filter are read first.
		List<QueryResultDatastoreRecordType> datastoreResults = adminClient.query.query(QueryType.DATASTORE, QueryFormat.IDRECORDS, "");
		// With the pvdc filter on, datastores are kept only when a relation record links them to
		// an allowed pvdc, matched by datastore id.
		if (runtimeConfig.isPvdcFilterEnabled()) {
			List<QueryResultDatastoreProviderVdcRelationRecordType> datastoresWithPvdcFilter = adminClient.query.query(QueryType.DATASTORE_PVDC_RELATION, QueryFormat.IDRECORDS, pvdcFilterService.pvdcIdsFilter("providerVdc").build());
			Set<String> datastoresFilteredIds = datastoresWithPvdcFilter.stream().map(QueryResultDatastoreProviderVdcRelationRecordType::getDatastore).collect(Collectors.toSet());
			datastoreResults = datastoreResults.stream().filter(ds -> datastoresFilteredIds.contains(ds.getId())).collect(Collectors.toList());
		}

		// Collect all datastores first, then hand them to the cache in a single update
		final Map<QueryResultDatastoreRecordType, Datastore> datastoreMap = new HashMap<>();
		for(final QueryResultDatastoreRecordType datastoreResult : datastoreResults) {
			if(datastoreCache.isDatastoreChanged(datastoreResult)) {
				// Datastore has changed/added, we must drill down to get actual datastore information
				final DatastoreType datastoreType = adminClient.getDatastore(datastoreResult.getId());
				// The vCenter id is taken from the href of the vim server reference. Its instance
				// uuid is null when the map has no entry for that id.
				final String vimServerId = VcdApiUtil.href2id(datastoreType.getVimObjectRef().getVimServerRef().getHref());
				datastoreMap.put(datastoreResult,
						new Datastore(
								VcdApiUtil.urn2id(datastoreType.getId()),
								datastoreType.getName(),
								datastoreType.getType(),
								datastoreType.getVimObjectRef().getMoRef(),
								vimServerId,
								vimServerInstanceUuids.get(vimServerId),
								datastoreType.getTotalCapacityMb(),
								datastoreType.getUsedCapacityMb(),
								datastoreType.getUsedCapacityPercent(),
								datastoreType.getProvisionedSpaceMb(),
								datastoreType.getRequestedStorageMb(),
								datastoreType.getVimObjectRef().getMoRef().startsWith("group-")));
				log.debug("Datastore added/updated: " + datastoreResult.getId());
			} else {
				// Datastore has not changed, so we will put existing value into the map so it
				// doesn't happen that we have some stale entries in the cache
				datastoreMap.put(datastoreResult, datastoreCache.getDatastore(VcdApiUtil.urn2id(datastoreResult.getId())));
			}
		}

		// Store datastores in the cache, renew the cache
		datastoreCache.updateDatastores(vimServerInstanceUuids, datastoreMap);
	}

	protected void refreshVdcsVmQuota() {
		// Same guard and logging as the other refresh wrappers.
		try {
			if(!configService.isConfigured().isConfigured) {
				return;
			}

			refreshVdcsVmQuotaImpl();
		} catch(Exception e) {
			if(log.isTraceEnabled()) {
				log.trace("Unable to vmQuotas for vdcs", e);
			} else {
				log.warn("Unable to vmQuotas for vdcs {}", e.getMessage());
			}
		}
	}

	/**
	 * Builds a fresh map and assigns it to the volatile field only at the end. Readers therefore
	 * see either the old map or the complete new one, never a half-filled map.
	 */
	protected void refreshVdcsVmQuotaImpl() {
		final Map<UUID, Integer> latestCache = new HashMap<>();
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			// Only vdcs used as replication destinations on this site are fetched
			for(final UUID vdcId : vappReplicationRepo.allDestinationVdcIdsBySite(runtimeConfig.localSite())) {
				try {
					// A vdc whose quota cannot be read is logged and left out, so browseVdcs
					// reports a null quota for it. A quota that comes back null is stored as null.
					final Integer vmQuota = client.getVdc(vdcId).getVmQuota();
					latestCache.put(vdcId, vmQuota);
				} catch(final Exception e) {
					log.warn("Failed to get vmQuota for {}", vdcId, e);
				}
			}
		}
		vdcIdToVmQuotaCache = latestCache;
	}

	protected void refreshVdcsComputePolicies() {
		// Runs inside a SystemSession that try-with-resources closes. Configuration is checked
		// first, as in the other wrappers, and any failure is logged at trace level only.
		try(final SystemSession ignored = new SystemSession()) {
			if(!configService.isConfigured().isConfigured) {
				return;
			}
			refreshVdcsComputePoliciesImpl();
		} catch(final Exception e) {
			log.trace("Unable to refresh the cached compute policies.", e);
		}
	}

	protected void refreshVdcsComputePoliciesImpl() {
		// replicated vm compute policies
		final List<UUID> computePolicies = vmReplicationRepo.findAllUniqueComputePlacementPolicies();
		final Set<UUID> placementPolicyIds = new HashSet<>(computePolicies);
		computePolicies.addAll(vmReplicationRepo.findAllUniqueComputeSizingPolicies());
		final Map<UUID, String> updatedPlacementPolicies = new ConcurrentHashMap<>();
		final Map<UUID, String> updatedSizingPolicies = new ConcurrentHashMap<>();
		try (JsonVcloudClient jsonVcloudClient = jsonVcloudConnector.acquireAdmin()) {
			// Ids are looked up 32 at a time: 70 ids give calls with 32, 32 and 6 ids.
			for (List<UUID> ids : ObjectUtil.partition(computePolicies, 32)) {
				final EntityReferences references = jsonVcloudClient.getOrgVdcComputePolicies(ids);
				// A null values list in a response is treated as empty.
				ObjectUtil.firstNonNull(references.values, new ArrayList<EntityReference>())
						.forEach(ref -> {
							if (placementPolicyIds.contains(VcdApiUtil.urn2uuid(ref.id))) {
								updatedPlacementPolicies.put(VcdApiUtil.urn2uuid(ref.id), ref.name);
							} else {
								updatedSizingPolicies.put(VcdApiUtil.urn2uuid(ref.id), ref.name);
							}
						});
			}
		}
		// Both caches are replaced as a whole, so policies no longer used by any replicated VM
		// drop out.
		computePolicyCache.replacePlacementPolicies(updatedPlacementPolicies);
		computePolicyCache.replaceSizingPolicies(updatedSizingPolicies);
	}

	@Override
	public VirtualMachineDetails vmDetails(UUID vmId) {
		try(final VcloudClient client = vcloudConnector.acquire()) {
			// Reads the full VM with the caller's session. It then lists the VM by id to get org,
			// vdc and vApp name, and the VM must appear exactly once there.
			final VmType vm = client.getVm(vmId.toString());
			final List<VirtualMachine> vms = listVms(vmId.toString(), new VmQuery()).items;
			// The parent vApp is found through the VM's UP link. Without that link, a
			// RuntimeException is thrown before the size check.
			final Optional<LinkType> vappLink = VcdApiUtil.findByRel(RelationType.UP, vm.getLink());
			if (!vappLink.isPresent()) throw new RuntimeException("vApp link not found in vm: " + vmId);
			if (vms.size() != 1) {
				throw new RuntimeException("Too many VMs found for query with id : " + vmId);
			}
			final String vappId = VcdApiUtil.href2id(vappLink.get().getHref());
			final String orgId = vms.get(0).orgId;
			final String org = vms.get(0).org;
			final String vdcId = vms.get(0).vdcId;
			// A VM in an org vdc outside the allowed pvdcs is reported as not found, not returned.
			if (!isOrgVdcInAllowedPvdc(vdcId)) {
				log.warn("The details of vm {} were found, but it lives in org vdc {}, which is not in the list of allowed pvdcs", vmId, vdcId);
				throw new VirtualMachineNotFoundException(vmId.toString());
			}
			final Optional<String> replicationDestination =
					peerReplicationInfoService.vmReplicationDestinationSite(vmId.toString());
			// Hardware details are built with the vdc and vApp name from the listing and the
			// replication destination, if any.
			final VirtualMachineDetails vmDetails = hardwareHelper
					.getVirtualHardware(vms.get(0).vdcId, vappId, replicationDestination.isPresent(),
							replicationDestination.orElse(null), vms.get(0).vappName, vm);
			return vmDetails.withOrg(orgId, org);
		}
	}

	@Override
	public VAppDetails vappDetails(UUID vappId) {
		try(final VcloudClient client = vcloudConnector.acquire()) {
			// The vApp is first listed by id. This also applies the caller's scoping and supplies
			// the expired flag, org and vdc fields that the full vApp does not provide here.
			final QueryResult<VApp> vAppQuery = listApps(vappId.toString(), new VappQuery());
			if (vAppQuery.items.isEmpty()) {
				// Make more informative error to avoid misunderstanding
				final QueryResult<VAppTemplate> vAppTemplateQuery = listVAppTemplates(vappId.toString(), new VappTemplateQuery());
				if (!vAppTemplateQuery.items.isEmpty()) throw new VAppIdTypeMismatchException("vApp", vappId.toString(), "vApp Template");
				throw new VappNotFoundException(vappId.toString());
			}
			if (vAppQuery.items.size() > 1) {
				throw new RuntimeException("Too many VApps found for query with id : " + vappId);
			}
			final VAppType vapp = client.getVapp(vappId.toString());
			// VMs come from the vApp's children, and null children mean no VMs. Each VM's hardware
			// uses the vdc id from the listed vApp.
			final List<VirtualMachineDetails> vms = vapp.getChildren() == null ? Collections.emptyList() : vapp.getChildren().getVm().stream()
					.map(vm -> {
						final Optional<String> replicationDestination = peerReplicationInfoService.vmReplicationDestinationSite(VcdApiUtil.urn2id(vm.getId()));
						return hardwareHelper
								.getVirtualHardware(vAppQuery.items.get(0).vdcId, vapp.getId(), replicationDestination.isPresent(), replicationDestination.orElse(null), vapp.getName(), vm);
					})
					.collect(Collectors.toList());
			// The pvdc check uses the first VM's vdc, so a vApp with no VMs is not checked.
			if (!vms.isEmpty() && !isOrgVdcInAllowedPvdc(vms.get(0).vdcId)) {
				log.warn("The details of vapp {} were found, but it lives in org vdc {}, which is not in the list of allowed pvdcs", vappId, vms.get(0).vdcId);
				throw new VappNotFoundException(vappId.toString());
			}
			final String _vappId = VcdApiUtil.urn2id(vapp.getId());
			final Optional<String> replicationDestination =
					peerReplicationInfoService.vappReplicationDestinationSite(_vappId);
			// Status is converted from the vApp's integer code with Const.ResourceStatus.fromInt,
			// and the creation time is given in epoch milliseconds.
			return new VAppDetails(
					_vappId, replicationDestination.isPresent(), replicationDestination.orElse(null),
					vapp.getName(),
					vapp.isDeployed(),
					vAppQuery.items.get(0).expired,
					vapp.isInMaintenanceMode(),
					vAppQuery.items.get(0).orgId,
					vAppQuery.items.get(0).org,
					vAppQuery.items.get(0).vdcId,
					vAppQuery.items.get(0).vdcName,
					Const.ResourceStatus.fromInt(vapp.getStatus()).toApiString(),
					vapp.getDateCreated().toGregorianCalendar().getTimeInMillis(),
					vms
			);
		}
	}

	@Override
	public VAppTemplateDetails vappTemplateDetails(UUID vappTemplateId) {
		// Mirrors vappDetails: an empty template listing leads to checking for a vApp with the
		// same id, which gives the type mismatch error instead of not found.
		final QueryResult<VAppTemplate> vAppTemplateResult = listVAppTemplates(vappTemplateId.toString(), new VappTemplateQuery());
		if (vAppTemplateResult.items.isEmpty()) {
			// Make more informative error to avoid misunderstanding
			final QueryResult<VApp> vAppResult = listApps(vappTemplateId.toString(), new VappQuery());
			if (!vAppResult.items.isEmpty()) throw new VAppIdTypeMismatchException("vApp Template", vappTemplateId.toString(), "vApp");
			throw new VappTemplateNotFoundException(vappTemplateId.toString());
		}
		if (vAppTemplateResult.items.size() > 1) {
			throw new RuntimeException("Too many VApp Templates found for query with id : " + vappTemplateId);
		}
		final VAppTemplate template = vAppTemplateResult.items.get(0);
		final VAppTemplateType templateType;
		// Peer system admins read the template through an admin client and everyone else through
		// their own session.
		try(final VcloudClient client = securityHolder.isPeerSysAdmin() ? vcloudConnector.acquireAdmin() : vcloudConnector.acquire()) {
			templateType = client.getVAppTemplate(vappTemplateId.toString());
		}
		// The source catalog item id is null when the template has no "catalogItem" link.
		final LinkType sourceCatalogItemLink = VcdApiUtil.findByRel("catalogItem", templateType.getLink()).orElse(null);
		final String sourceCatalogItemId = sourceCatalogItemLink != null ? VcdApiUtil.href2id(sourceCatalogItemLink.getHref()) : null;
		final List<VirtualMachineDetails> vms = templateType.getChildren() == null ? Collections.emptyList() : templateType.getChildren().getVm().stream()
				.map(vm -> {
					final Optional<String> replicationDestination = peerReplicationInfoService.vmReplicationDestinationSite(VcdApiUtil.urn2id(vm.getId()));
					return hardwareHelper
							.getVirtualHardware(template.vdcId, templateType.getId(), replicationDestination.isPresent(), replicationDestination.orElse(null), templateType.getName(), vm);
				})
				.collect(Collectors.toList());

		// As for vApps, only the first VM's vdc is checked, and a template without VMs skips the
		// check.
		if (!vms.isEmpty() && !isOrgVdcInAllowedPvdc(vms.get(0).vdcId)) {
			log.warn("The details of template {} were found, but it lives in org vdc {}, which is not in the list of allowed pvdcs", vappTemplateId,
					vms.get(0).vdcId);
			throw new VappTemplateNotFoundException(vappTemplateId.toString());
		}

		return new VAppTemplateDetails(
				VcdApiUtil.urn2id(templateType.getId()),
				template.orgId,
				template.name,
				template.vdcId,
				template.vdcName,
				template.catalogId,
				template.catalogName,
				sourceCatalogItemId,
				template.createdOn,
				template.replicated,
				vms
		);
	}

	@Override
	public List<VirtualDCBase> browseProviderVdcs() {
		// Every provider vdc is read with an admin client. Null usage and limit figures become 0L.
		final List<VirtualDCBase> result = new ArrayList<>();
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			client.query.queryAll(QueryType.PROVIDER_VDC, QueryFormat.IDRECORDS, null, (QueryResultVMWProviderVdcRecordType vdc) -> {
				result.add(new VirtualDCBase(
								UUID.fromString(VcdApiUtil.urn2id(vdc.getId())),
								vdc.getName(),
								vdc.getStatus(),
								firstNonNull(vdc.getCpuUsedMhz(), 0L),
								firstNonNull(vdc.getCpuLimitMhz(), 0L),
								firstNonNull(vdc.getCpuAllocationMhz(), 0L),
								firstNonNull(vdc.getMemoryUsedMB(), 0L),
								firstNonNull(vdc.getMemoryLimitMB(), 0L),
								firstNonNull(vdc.getMemoryAllocationMB(), 0L),
								firstNonNull(vdc.getStorageUsedMB(), 0L),
								firstNonNull(vdc.getStorageLimitMB(), 0L)
						)
				);
			});
		}

		return result;
	}

	@Override
	public QueryResult<Catalog> browseCatalogs(final CatalogQuery query) {
		// A null catalog id means the query filters alone decide the result.
		return browseCatalogs(null, query);
	}

	public QueryResult<Catalog> browseCatalogs(final String catalogId, final CatalogQuery query) {
		// Admins must give orgId or orgName, otherwise CatalogQueryMissingRequiredFieldsException
		// is thrown. Tenants are limited by the user branch.
		if(securityHolder.isAdmin() && query.orgId.isEmpty() && query.orgName.isEmpty()) {
			throw new CatalogQueryMissingRequiredFieldsException();
		}
		return securityHolder.isAdmin() ? browseCatalogsAdmin(catalogId, query) : browseCatalogsUser(catalogId, query);
	}

	protected QueryResult<Catalog> browseCatalogsAdmin(final String catalogId, final CatalogQuery query) {
		try (final VcloudClient client = vcloudConnector.acquireAdmin()) {
			// orgId wins over orgName when both are set, and a catalog id narrows the result to
			// that catalog.
			FilterBuilder filterBuilder = filterBuilder().like("name", query.name);
			if (query.orgId.isPresent()) {
				filterBuilder.and().equals("org", query.orgId);
			} else {
				filterBuilder.and().equals("orgName", query.orgName);
			}
			if (catalogId != null) {
				filterBuilder.and().equals("id", catalogId);
			}
			QueryResultRecordsType queryResults = client.query._query(
					QueryType.ADMIN_CATALOG.val,
					null /* query does not support any format other than RECORDS */,
					filterBuilder.build(),
					offset(query),
					limit(query),
					buildSort(query));

			// The catalog id is taken from the record's href with href2id.
			final Function<QueryResultAdminCatalogRecordType, Catalog> transformer = catalog -> new Catalog(
					VcdApiUtil.href2id(catalog.getHref()),
					catalog.getName(),
					catalog.getOrgName());

			return queryResult(queryResults, transformer, offset(query), limit(query));
		}
	}

	protected QueryResult<Catalog> browseCatalogsUser(final String catalogId, CatalogQuery query) {
		try (final VcloudClient client = vcloudConnector.acquire()) {
			FilterBuilder filterBuilder = filterBuilder();
			if (catalogId != null) {
				filterBuilder.equals("id", catalogId);
			}
			// A null query is replaced by one with every field empty, so the filters below still
			// apply.
			if (query == null) {
				query = new CatalogQuery(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
						Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
			}
			filterBuilder.like("name", query.name);
			if(query.writableOnly.orElse(false)) {
				// For subscribers in C4:
				// * publishSubscriptionType != SUBSCRIBED => publishSubscriptionType is ROOT or PUBLISHED
				// By checking ^ we detect if the catalog is writable.
				filterBuilder.and().notEquals("publishSubscriptionType", "SUBSCRIBED").and().equals("orgName", securityHolder.getUserOrg());
			} else {
				// Without writableOnly, orgName is a like-filter, so catalogs of other orgs can
				// match.
				filterBuilder.and().like("orgName", query.orgName);
			}
			final QueryResultRecordsType queryResults =
					client.query._query(
							QueryType.CATALOG.val,
							null /* query does not support any format other than RECORDS */,
							filterBuilder.build(),
							offset(query),
							limit(query),
							buildSort(query));

			final Function<QueryResultCatalogRecordType, Catalog> transformer = catalog -> new Catalog(
					VcdApiUtil.href2id(catalog.getHref()),
					catalog.getName(),
					catalog.getOrgName());

			return queryResult(queryResults, transformer, offset(query), limit(query));
		}
	}

	public Catalog getCatalog(String catalogId, String orgName, boolean writableOnly) {
		// orgName is set only when given. writableOnly is always set, and the user branch of
		// browseCatalogs honours it.
		CatalogQuery catalogQuery = new CatalogQuery();
		if (orgName != null)
			catalogQuery = catalogQuery.withOrgName(orgName);
		catalogQuery = catalogQuery.withWritableOnly(writableOnly);

		List<Catalog> catalogList = this.browseCatalogs(catalogId, catalogQuery).items;
		// Exactly one catalog must match: none throws CatalogNotFoundException and several throw
		// RuntimeException.
		if(catalogList.isEmpty()) {
			throw new CatalogNotFoundException(catalogId);
		} else if (catalogList.size() > 1 ) {
			throw new RuntimeException("Too many catalogs found for query with id '" + catalogId + "' and orgName " + orgName);
		}
		return catalogList.get(0);
	}

	public void verifyCatalogIsWritable(String catalogId, String orgName) {
		// For a tenant, the writable-only query does the check, since a SUBSCRIBED catalog or one
		// outside the user's org is not found and CatalogNotFoundException follows. For admins,
		// this call only checks that the catalog exists.
		getCatalog(catalogId, orgName, true);
		// Catalogs subscribed to external feeds are not writable
		if ( securityHolder.isAdmin() ) {
			try (final VcloudClient client = vcloudConnector.acquire()) {
				// The catalog id must parse as a UUID. An admin catalog that subscribes to
				// external feeds throws CatalogNotWritableException.
				final com.vmware.vcloud.api.rest.schema_v1_5.AdminCatalogType adminCatalog =  client.getAdminCatalog(UUID.fromString(catalogId) );
				com.vmware.vcloud.api.rest.schema_v1_5.ExternalCatalogSubscriptionParamsType subscriptionParams = adminCatalog.getExternalCatalogSubscriptionParams();
				if ( subscriptionParams != null && subscriptionParams.isSubscribeToExternalFeeds() ) {
					throw new CatalogNotWritableException( adminCatalog.getName(), catalogId );
				}
			}
		}
	}

	//==========================================
	// General utility methods
	//==========================================

	/**
	 * Collect all vApp settings for provided vApp ids
	 *
	 * @param vappIds Collection<String>
	 * @return Set<VappSettings> vApp settings
	 */
	public Set<VappSettings> collectVappSettings(final Set<String> vappIds) {
		// The first pass finds which ids are vApps, querying in batches of vcdItemsPerQuery ids
		// with a multi-value id filter and an admin client.
		final Set<String> vApps = pagingUtil.pagedInClause(vappIds, vcdItemsPerQuery, ids ->
				queryAdmin(QueryType.ADMIN_VAPP, QueryFormat.IDRECORDS, FilterBuilder.filterBuilder().multiValueEquals("id", ids).build()),
				Collectors.mapping(vApp -> VcdApiUtil.urn2id(vApp.getId()), Collectors.toSet()));

		// Ids not found as vApps are then tried as vapptemplate catalog items. For {a, b, c} where
		// a is a vApp, {b, c} goes to the second pass, and an id found in neither pass is dropped.
		final Set<String> vAppTemplateAndMissingVAppIds = new HashSet<>(vappIds);
		vAppTemplateAndMissingVAppIds.removeAll(vApps);
		final Set<String> vAppTemplates = pagingUtil.pagedInClause(vAppTemplateAndMissingVAppIds, vcdItemsPerQuery, ids ->
						queryAdmin(QueryType.ADMIN_CATALOG_ITEM, QueryFormat.IDRECORDS, FilterBuilder.filterBuilder().equals("entityType", "vapptemplate")
								.and().multiValueEquals("entity", ids).build()),
				Collectors.mapping(vApp -> VcdApiUtil.urn2id(((QueryResultAdminCatalogItemRecordType) vApp).getEntity()), Collectors.toSet()));

		final Set<VappSettings> result = new HashSet<>();
		// Settings that come back null, because VCD raised an error while loading them, are left
		// out. Catalog and vdc details are not filled in on this path.
		vApps.stream().map(vAppId -> getVappSettings(vAppId, null)).filter(Objects::nonNull).forEach(result::add);
		vAppTemplates.stream().map(vAppTemplateId -> getVappTemplateSettings(vAppTemplateId, null, null, null, null)).filter(Objects::nonNull).forEach(result::add);

		return result;
	}

	public Optional<Boolean> isVmPoweredOff(final String vmId) {
		// True only when the status is POWERED_OFF and the VM is not deployed. The result is empty
		// when no record matches the id.
		final String poweredOffString = Const.ResourceStatus.POWERED_OFF.toApiString();
		final String filter = new FilterBuilder().equals("id", vmId).build();
		final Optional<Boolean> poweredOff;

		// Admins use the admin VM query and everyone else their own session's VM query.
		if(securityHolder.isAdmin()) {
			poweredOff = this.<QueryResultAdminVMRecordType>findFirstAdmin(QueryType.ADMIN_VM, QueryFormat.RECORDS, filter)
					.map(vm -> poweredOffString.equals(vm.getStatus()) && !vm.isIsDeployed());
		} else {
			poweredOff = this.<QueryResultVMRecordType>findFirst(QueryType.VM, QueryFormat.RECORDS, filter)
					.map(vm -> poweredOffString.equals(vm.getStatus()) && !vm.isIsDeployed());
		}

		return poweredOff;
	}

	public Optional<Boolean> isVmBusy(final String vmId) {
		// Busy means at least one task on the VM with RUNNING status. The VM is read with an admin
		// client.
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			final VmType vm = client.getVm(vmId);
			// Missing tasks or a missing task list make the Optional empty at that step, which
			// counts as not busy.
			final Optional<List<TaskType>> vmTasks = Optional.ofNullable(vm)
					.map(_vm -> _vm.getTasks())
					.map(t -> t.getTask())
					.map(tl -> tl.stream().filter(t -> Const.TaskStatus.RUNNING.getLabel().equals(t.getStatus())).collect(Collectors.toList()))
					.filter(tl -> !tl.isEmpty());
			if(vmTasks.isPresent()) {
				log.debug("Currently active tasks for vm {}: {}", vmId, vmTasks.get().stream().map(t -> t.getId()).collect(Collectors.toList()));
			}
			return Optional.of(vmTasks.isPresent());
		} catch (VcloudException ve) {
			// A 403 is taken to mean the VM is missing, and the result is empty. Other
			// VcloudException codes are rethrown.
			if (ve.httpResponseCode == 403) {
				log.warn("Assuming vm {} is missing..", vmId, ve);
				return Optional.empty();
			}
			throw ve;
		}
	}

	public VmGuestCustomizationSettings getVmGuestCustomizationSettings(final VmType vm) {
		return getVmGuestCustomizationSettings(vm.getSection());
	}

	public VmGuestCustomizationSettings getVmGuestCustomizationSettings(final VAppTemplateType vmTemplate) {
		return getVmGuestCustomizationSettings(vmTemplate.getSection());
	}

	/**
	 * Gets Guest Customization Settings for specified list of sections
	 * @param vmSectionList list of OVF sections
	 * @return Found settings or null
	 */
	public VmGuestCustomizationSettings getVmGuestCustomizationSettings(final List<JAXBElement<? extends SectionType>> vmSectionList) {
		// The first GuestCustomizationSection found is used, and the result is null when there is
		// none.
		return vmSectionList.stream()
				.filter(s -> s.getValue() instanceof GuestCustomizationSectionType)
				.map(s -> (GuestCustomizationSectionType) s.getValue())
				.map(this::toVmGuestCustomizationSettings)
				.findFirst()
				.orElse(null);
	}

	private VmGuestCustomizationSettings toVmGuestCustomizationSettings(GuestCustomizationSectionType s) {
		//If adminAutoLogonEnabled is false then adminAutologonCount field not present in GuestCustomizationSectionType
		Integer adminAutoLogonCount = Optional.ofNullable(s.isAdminAutoLogonEnabled())
				.map(enabled -> enabled ? s.getAdminAutoLogonCount() : null)
				.orElse(null);
		// Joining a domain counts only when it is enabled and either org settings are used or a
		// non-blank domain password is given. Enabled with useOrgSettings false and a blank
		// password gives false.
		boolean joinDomain = Boolean.TRUE.equals(s.isJoinDomainEnabled())
				&& (Boolean.TRUE.equals(s.isUseOrgSettings()) || StringUtils.isNotBlank(s.getDomainUserPassword()));
		String domainName = null;
		String domainUserName = null;
		String domainUserPass = null;
		String domainOU = null;
		// Domain name, user, password and OU are copied only when org settings are not used. With
		// org settings they stay null.
		if (!Boolean.TRUE.equals(s.isUseOrgSettings())) {
			domainName = s.getDomainName();
			domainUserName = s.getDomainUserName();
			domainUserPass = s.getDomainUserPassword();
			domainOU = s.getMachineObjectOU();
		}
		return new VmGuestCustomizationSettings(
				s.getComputerName(),
				s.getCustomizationScript(),
				s.isResetPasswordRequired(),
				s.getAdminPassword(),
				s.isAdminPasswordAuto(),
				s.isAdminPasswordEnabled(),
				domainUserPass,
				domainUserName,
				domainOU,
				domainName,
				s.isUseOrgSettings(),
				joinDomain,
				s.isChangeSid(),
				adminAutoLogonCount,
				s.isEnabled(),
				"AUTO" // network mode is always AUTO
		);
	}

	public VmSpec getVmSpec(final VmType vm) {
		return getVmSpec(vm.getSection());
	}

	public VmSpec getVmSpec(final VAppTemplateType vmTemplate) {
		return getVmSpec(vmTemplate.getSection());
	}

	/**
	 * Gets VmSpec from list of sections belonging to vApp template of OVF virtual system
	 * @param vmSectionList the list of vApp template sections
	 * @return Found VmSpec or null
	 */
	public VmSpec getVmSpec(final List<JAXBElement<? extends SectionType>> vmSectionList) {
		// The first VmSpecSection found is used, and the result is null when there is none.
		return vmSectionList.stream()
				.filter(s -> s.getValue() instanceof VmSpecSectionType)
				.map(s -> (VmSpecSectionType) s.getValue())
				.map(this::toVmSpec)
				.findFirst()
				.orElse(null);
	}

	private VmSpec toVmSpec(VmSpecSectionType vmSpecSection) {
		// Each optional part is read null-safe. A missing CPU count becomes 0, while the other
		// missing values stay null.
		if (vmSpecSection == null) {
			return null;
		}
		return new VmSpec(
				vmSpecSection.getInfo() != null ? vmSpecSection.getInfo().getValue() : null,
				vmSpecSection.getOsType(),
				vmSpecSection.getFirmware(),
				vmSpecSection.getVirtualCpuType() != null ? vmSpecSection.getVirtualCpuType().value() : null,
				vmSpecSection.getNumCoresPerSocket(),
				vmSpecSection.getNumCpus() != null ? vmSpecSection.getNumCpus().intValue() : 0,
				vmSpecSection.getCpuResourceMhz() != null ? vmSpecSection.getCpuResourceMhz().getConfigured() : null,
				vmSpecSection.getMemoryResourceMb() != null ? vmSpecSection.getMemoryResourceMb().getConfigured() : null
		);
	}

	public String vappIdFromVmId(final String vmId) {
		// Finds the parent vApp id through the VM's UP link with an admin client. Optional.get
		// throws NoSuchElementException when the link is missing.
		try(final VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
			final VmType rtVm = vcloud.getVm(vmId);
			return VcdApiUtil.href2id(VcdApiUtil.findByRel(RelationType.UP, rtVm.getLink()).get().getHref());
		}
	}

	/**
	 * Collects every matching record with the caller's session. The callback returns true each
	 * time.
	 */
	public <T extends QueryResultRecordType> List<T> query(final QueryType<? extends T> queryType, final QueryFormat queryFormat, final String filter) {
		final List<T> recs = new ArrayList<>();
		try(final VcloudClient client = vcloudConnector.acquire()) {
			query(client, queryType, queryFormat, filter, rec -> {
				recs.add(rec);
				return true;
			});
		}
		return recs;
	}

	/**
	 * Same as query but with an admin client.
	 */
	public <T extends QueryResultRecordType> List<T> queryAdmin(final QueryType<? extends T> queryType, final QueryFormat queryFormat, final String filter) {
		final List<T> recs = new ArrayList<>();
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			query(client, queryType, queryFormat, filter, rec -> {
				recs.add(rec);
				return true;
			});
		}
		return recs;
	}

	/**
	 * The callback stores a record and returns false, where query and queryAdmin return true. Only
	 * the first stored record is returned, or empty if none arrived.
	 */
	public <T extends QueryResultRecordType> Optional<T> findFirst(final QueryType<? extends T> queryType, final QueryFormat queryFormat, final String filter) {
		final List<T> recs = new ArrayList<>();
		try(final VcloudClient client = vcloudConnector.acquire()) {
			query(client, queryType, queryFormat, filter, rec -> {
				recs.add(rec);
				return false;
			});
		}
		return recs.isEmpty() ? Optional.empty() : Optional.of(recs.get(0));
	}

	public <T extends QueryResultRecordType> Optional<T> findFirstAdmin(
			final QueryType<? extends T> queryType, final QueryFormat queryFormat, final String filter) {
		// Supplies an admin client to the private overload.
		return findFirstAdmin(queryType, queryFormat, filter, () -> vcloudConnector.acquireAdmin());
	}

	/**
	 * Takes the client from a supplier and closes it after the single query.
	 */
	private <T extends QueryResultRecordType> Optional<T> findFirstAdmin(
			final QueryType<? extends T> queryType, final QueryFormat queryFormat, final String filter, final Supplier<VcloudClient> vcloudClientSupplier) {
		final List<T> recs = new ArrayList<>();
		try(final VcloudClient client = vcloudClientSupplier.get()) {
			query(client, queryType, queryFormat, filter, rec -> {
				recs.add(rec);
				return false;
			});
		}
		return recs.isEmpty() ? Optional.empty() : Optional.of(recs.get(0));
	}

	/**
	 * All four public query helpers go through here with their own callback.
	 */
	private <T extends QueryResultRecordType> void query(final VcloudClient client, final QueryType<? extends T> queryType, final QueryFormat queryFormat, final String filter, final Predicate<T> predicate) {
		client.query.query(queryType, queryFormat, filter, predicate);
	}

	public VappSettings getVappSettings(final String vappId, final String vdcName) {
		// Reads the vApp with an admin client and builds its descriptor from name, description,
		// metadata and networks. The template-only fields are null.
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			final VAppType vapp = client.getVapp(vappId);
			final VappDescriptor descriptor = new VappDescriptor(
					vapp.getName(),
					vapp.getDescription(),
					metadataService.getVappMetadata(vappId),
					vAppNetworkService.getVAppNetworks(vapp),
					null,
					null,
					null);
			// A vApp with no children gives settings with an empty VM list, after a warning.
			if(vapp.getChildren() == null) {
				log.warn("vApp {} has no VMs", vappId);
				return new VappSettings(runtimeConfig.localSite(), vappId, descriptor, Collections.emptyList(),
						null, null, vdcName);
			}
			return new VappSettings(
					runtimeConfig.localSite(),
					vappId,
					descriptor,
					vapp.getChildren().getVm().stream().map(vm -> getVmDescriptor(vapp, vm)).collect(Collectors.toList()),
					null,
					null,
					vdcName
			);
		} catch(VcloudException e) {
			// A VcloudException is logged and turned into null. collectVappSettings filters such
			// nulls out.
			log.warn("Unable to retrieve vapp {}", vappId);
			return null;
		}
	}

	public VappSettings getVappTemplateSettings(
			final String vappTemplateId, final String sourceCatalogItemId, final String catalogId, final String catalogName, final String vdcName) {
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			// Reads the template with an admin client. The catalog and vdc fields are passed
			// through unchanged from the arguments.
			final VAppTemplateType vappTemplate = client.getVAppTemplate(vappTemplateId);
			// find out if template customization is enabled
			boolean enabledTemplateCustomization = false;
			// find out if template is a golden one
			boolean isGolden = false;
			// If several CustomizationSection entries exist, the last one decides both flags. With
			// none, both stay false.
			for(JAXBElement<? extends SectionType> section : vappTemplate.getSection()) {
				if(section.getDeclaredType().equals(CustomizationSectionType.class)) {
					CustomizationSectionType customizationSection = (CustomizationSectionType) section.getValue();
					enabledTemplateCustomization = customizationSection.isCustomizeOnInstantiate();
					isGolden = customizationSection.isGoldMaster();
				}
			}
			final VappDescriptor descriptor = new VappDescriptor(
					vappTemplate.getName(),
					vappTemplate.getDescription(),
					metadataService.getVappMetadata(vappTemplateId),
					vAppNetworkService.getVAppNetworks(vappTemplate),
					enabledTemplateCustomization,
					isGolden,
					sourceCatalogItemId);
			if(vappTemplate.getChildren() == null) {
				log.warn("vApp template {} has no VMs", vappTemplateId);
				return new VappSettings(
						runtimeConfig.localSite(),
						vappTemplateId,
						descriptor,
						Collections.emptyList(),
						catalogId,
						catalogName,
						vdcName
				);
			}
			return new VappSettings(
					runtimeConfig.localSite(),
					vappTemplateId,
					descriptor,
					vappTemplate.getChildren().getVm().stream().map(this::getVmTemplateDescriptor).collect(Collectors.toList()),
					catalogId,
					catalogName,
					vdcName
			);
		} catch(VcloudException e) {
			// As in getVappSettings, a VcloudException gives null after a warning.
			log.warn("Unable to retrieve vApp template {}", vappTemplateId);
			return null;
		}
	}

	protected VappSettings.VmDescriptor getVmDescriptor(final VAppType vapp, final VmType vm) {
		// VM startup settings come from the parent vApp by VM name. Metadata, OVF sections and
		// security tags are looked up by VM id.
		final String vmId = VcdApiUtil.urn2id(vm.getId());
		final VmGuestCustomizationSettings vmGuestCustomizationSettings = getVmGuestCustomizationSettings(vm);
		return new VappSettings.VmDescriptor(
				vmId,
				vm.getName(),
				vm.getDescription(),
				vmStartupService.getVmStartup(vapp, vm.getName()),
				metadataService.getVmMetadata(vmId),
				vmGuestCustomizationSettings,
				vmOvfSectionService.getVmOvfSections(vmId),
				vmNetworkService.getVmPrimaryNicIndex(vm),
				vmNetworkService.getVmNics(vm),
				vmSecurityTagsService.getVmSecurityTags(vmId)
		);
	}

	protected VappSettings.VmDescriptor getVmTemplateDescriptor(final VAppTemplateType vm) {
		// Template VMs have no vApp startup settings, so startup is null. Everything else is
		// gathered as in getVmDescriptor.
		final String vmId = VcdApiUtil.urn2id(vm.getId());
		final VmGuestCustomizationSettings vmGuestCustomizationSettings = getVmGuestCustomizationSettings(vm);
		return new VappSettings.VmDescriptor(
				vmId,
				vm.getName(),
				vm.getDescription(),
				null,
				metadataService.getVmMetadata(vmId),
				vmGuestCustomizationSettings,
				vmOvfSectionService.getVmOvfSections(vmId),
				vmNetworkService.getVmPrimaryNicIndex(vm),
				vmNetworkService.getVmNics(vm),
				vmSecurityTagsService.getVmSecurityTags(vmId)
		);
	}

	/**
	 * Resolve provided org id to name
	 * @param orgIds to map to orgs
	 * @return Map <orgId, orgName> may contain less pairs than the `orgIds` elements if orgId could not be resolved
	 */
	public Map<String, String> resolveOrgs(Collection<UUID> orgIds) {
		// An empty input returns before any client is opened.
		if (orgIds.isEmpty()) {
			return Collections.emptyMap();
		}
		final Map<String, String> result = new HashMap<>();
		try (final VcloudClient vcd = vcloudConnector.acquireAdmin()) {
			// The admin client's own org is added from the client's id and name. The paged query
			// below may write the same key again.
			if (orgIds.contains(vcd.getOrgId())) {
				result.put(vcd.getOrgId().toString(), vcd.getOrgName());
			}
			// Ids are queried 100 at a time. Keys are the string form from urn2id, so callers look
			// orgs up by string.
			pagingUtil.pagedInClause(orgIds, 100, ids ->
					vcd.query.queryAll(QueryType.ORGANIZATION, QueryFormat.IDRECORDS,
							filterBuilder().multiValueEquals("id", ids).build(),
							(QueryResultOrgRecordType org) -> result.put(VcdApiUtil.urn2id(org.getId()), org.getName())));
		}
		return result;
	}

	public void pagedAdminVms(final VcloudClient vcd, final List<String> ids, final Supplier<FilterBuilder> filterBuilderSupplier,
							  final Consumer<? super QueryResultAdminVMRecordType> consumer) {
		// Ids are split into lists of vcdItemsPerQuery. A fresh builder from the supplier for each
		// batch keeps one batch's id conditions out of the next.
		for (List<String> partitionedIds : ListUtils.partition(ids, vcdItemsPerQuery)) {
			FilterBuilder filterBuilder = filterBuilderSupplier.get();
			filterBuilder.group(fb -> partitionedIds.stream().forEach(id -> filterBuilder.equals("id", id).or()));
			// Every admin VM record of the batch goes to the consumer. Nothing is collected here.
			vcd.query.queryAll(QueryType.ADMIN_VM, QueryFormat.IDRECORDS, filterBuilder.build(), consumer);
		}
	}

	protected String currentOrgId() {
		// Tenant-only: admins get a RuntimeException. A client is opened just to read the org id
		// of the session.
		if(securityHolder.isAdmin()) {
			throw new RuntimeException("This method should not be used by admins!");
		}

		try(final VcloudClient vcloudClient = vcloudConnector.acquire()) {
			return vcloudClient.getOrgId().toString();
		}
	}

	protected <O extends QueryResultRecordType, T> QueryResult<T> queryResult(final QueryResultRecordsType records, final Function<O, T> transformer, final Integer offset, final Integer limit) {
		// Each record's value is cast to O without a check, so a record of another type fails with
		// ClassCastException inside the transformer.
		final List<T> result = records.getRecord().stream()
				.map(r -> transformer.apply((O)r.getValue()))
				.collect(Collectors.toList());

		return queryResult(result, records, offset, limit);
	}

	protected <T> QueryResult<T> queryResult(final Collection<T> result, final QueryResultRecordsType records, final Integer offset, final Integer limit) {
		// The offset is the one requested, not one from the response. The total and page size come
		// from the records. The items are an unmodifiable copy.
		return new QueryResult<>(
				Collections.unmodifiableList(new ArrayList<>(result)),
				records.getTotal(),
				offset,
				records.getPageSize());
	}

	protected Integer limit(final PagingQuery query) {
		// Null when the query sets no limit.
		return (Integer) query.limit.orElse(null);
	}

	protected Integer limit(final Optional<Integer> limit) {
		// Null when no limit is given.
		return limit.orElse(null);
	}

	protected Integer offset(final PagingQuery query) {
		// Defaults to 0 when the query sets no offset.
		return query.offset.orElse(0);
	}

	protected Integer offset(final Optional<Integer> offset) {
		// Defaults to 0 when no offset is given.
		return offset.orElse(0);
	}

	/**
	 * If necessary will add a condition to pvdc/org-vdc filter which will be placed in especially configured query
	 * field. This filter can be applied both to admin (pvdc subset) and user (user org vdcs) queries.
	 *
	 * @param orgVdcIdField Name of query field that represents org vdc id in query used
	 * @param orgIdOptional optional of org id which org vdcs must be restricted to
	 * @param orgNameOptional optional of org name which org vdcs must be restricted to
	 * @return Filter builder with pvdc limiter filter applied
	 */
	protected FilterBuilder orgVdcFilter(final String orgVdcIdField, final Optional<UUID> orgIdOptional, final Optional<String> orgNameOptional) {
		// A null field name throws IllegalArgumentException before PvdcFilterService is called.
		if(orgVdcIdField == null) {
			throw new IllegalArgumentException("orgVdcIdField is required");
		}
		return pvdcFilterService.orgVdcIdsFilter(orgVdcIdField, orgIdOptional, orgNameOptional);
	}

	protected boolean isOrgVdcInAllowedPvdc(final String vdcId) {
		// True when the admin org vdc query finds this vdc under the pvdc ids filter on
		// "providerVdc". An empty result means the vdc is outside the allowed pvdcs or does not
		// exist.
		final String filter = pvdcFilterService.pvdcIdsFilter("providerVdc").and().equals("id", vdcId).build();
		try(final VcloudClient client = vcloudConnector.acquireAdmin()) {
			final List<QueryResultRecordType> records = client.query.query(
					QueryType.ADMIN_ORGVDC, QueryFormat.IDRECORDS, filter);
			return !records.isEmpty();
		}
	}

	@EventListener(ContextRefreshedEvent.class)
	protected void scheduleVcloudDataRefresh() {
		// On Spring context refresh, every refresh runs once on the current thread before anything
		// is scheduled.
		refreshStorageProfiles();
		refreshDatastores();
		refreshVdcsVmQuota();
		refreshVdcsComputePolicies();
		refreshOvdcs();
		refreshOrgs();

		// The same sequence then repeats with a fixed delay of vcloudDataRefreshInterval
		// milliseconds, the first run one interval later. Each refresh method catches its own
		// exceptions, so one failing step does not stop the later ones. This also matters because
		// scheduleWithFixedDelay stops repeating a task that throws.
		scheduler.scheduleWithFixedDelay(
				() -> {
					refreshStorageProfiles();
					refreshDatastores();
					refreshVdcsVmQuota();
					refreshVdcsComputePolicies();
					refreshOvdcs();
					refreshOrgs();
				},
				vcloudDataRefreshInterval,
				vcloudDataRefreshInterval,
				TimeUnit.MILLISECONDS);
	}
}
