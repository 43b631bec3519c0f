/*
 * Resolves where replicated VMs land in the destination cloud: it picks a resource pool for
 * failover, checks a seed VM and fills in its placement, and finds vApp and VM names that are not
 * yet taken. A failover placement goes from failoverPlacement through
 * findDatastoreAccessibleResourcePools, which combines vCloud inventory queries, the edge cluster
 * list from the JSON client and a manager datastore accessibility check; selectResourcePool then
 * picks one pool at random. Seed VMs take two calls in order: validateSeedVmExists returns a
 * VcloudSeedVm without datastore or disk placement, and resolveSeedPlacement fills those in from
 * the manager. Name resolution builds a query filter and fetches existing names through an admin
 * or a user query, chosen by the caller's role. It then returns the name as is, with a numbered
 * suffix, or with a random UUID appended.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.exceptions.NoResourcePoolsException;
import com.vmware.h4.cloud.api.exceptions.VcloudDatastoreNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VcloudVCenterIdNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VirtualDCNotFoundException;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VcloudSeedVm;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.VmHardwareHelper;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.cloud.vcloud.json.JsonVcloudConnector;
import com.vmware.h4.exceptions.common.SeedVmDiskMismatchException;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.DatastoreAccessibilityRequest;
import com.vmware.h4.replicator.api.ResourcePoolInfo;
import com.vmware.h4.replicator.api.exceptions.DatastoreFault;
import com.vmware.h4.replicator.api.exceptions.InvalidVmStateException;
import com.vmware.h4.replicator.api.exceptions.VirtualMachineNotFoundException;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVAppRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVMRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVdcRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultDatastoreRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultResourcePoolRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVAppRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVMRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVirtualCenterRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.client.Const;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.json.JsonVcloudClient;
import com.vmware.vcloud.client.json.model.EdgeCluster;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DestinationCloudResolver  {

    private static final Logger log = LoggerFactory.getLogger(DestinationCloudResolver.class);
    /**
     * Upper bound of the suffix loop in resolveEntityName; because the loop runs while i < 20,
     * only suffixes (1) through (19) are tried.
     */
    public static final int MAX_NAME_SUFFIX = 20;

    /**
     * Attribute on each disk's first host resource that holds that disk's storage profile href;
     * validateSeedVmExists reads it to give every seed disk its own storage profile id.
     */
    final QName VCLOUD_STORAGE_PROFILE_ATTRIBUTE 
                = new QName("http://www.vmware.com/vcloud/v1.5", "storageProfileHref");
    
    /**
     * Shared by every call to selectResourcePool on this singleton service.
     */
    protected final SecureRandom random = new SecureRandom();

    @Autowired
    protected VcloudConnector vcloudConnector;

    @Autowired
    protected JsonVcloudConnector jsonVcloudConnector;

    @Autowired
    protected ManagerConnector managerConnector;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected LocalVcloudInventoryService vcloudInventoryService;

    @Autowired
    protected C4SecurityHolder securityHolder;

    /**
     * Returns the failover placement for the destination part of the replication flow.
     * 
     * Currently the resource pool is selected at random among the accessible ones, which may lead to
     * issues during actual usage: the selected resource pool can be full / inaccessible during
     * the actual replication / failover
     */
    public FailoverPlacement failoverPlacement(VmReplication vmReplication, VappReplication vappReplication, Supplier<Void> touch) {

        // The admin JSON client stays open for the whole lookup, because the edge cluster query
        // inside findDatastoreAccessibleResourcePools uses it, and try-with-resources closes it
        // once the placement is built.
        try (JsonVcloudClient jsonVc = jsonVcloudConnector.acquireAdmin()) {
            List<VcResourcePool> availableResourcePools = findDatastoreAccessibleResourcePools(
                    jsonVc, vmReplication.vimServer, vmReplication.vimServerUuid, vappReplication.destination.vdcId,
                    vmReplication.datastoreMoref, touch
            );
            // The list is non-empty here, since findDatastoreAccessibleResourcePools throws
            // instead of returning an empty list.
            VcResourcePool randomRp = selectResourcePool(availableResourcePools);

            // Only the resource pool moref is filled in; the other seven arguments are left null.
            FailoverPlacement placementDto = new FailoverPlacement(
                    null, null, randomRp.resourcePoolMoId, null, null, null,
                    null, null
            );
            return placementDto;
        }
    }
    
    /**
     * Picks one pool uniformly at random: with 3 pools, nextInt(3) yields 0, 1 or 2. The list must
     * not be empty, since nextInt(0) throws IllegalArgumentException.
     */
    protected VcResourcePool selectResourcePool(List<VcResourcePool> rps) {
            VcResourcePool randomRp = rps.get(random.nextInt(rps.size()));
            log.debug("It's probably safe to use vc instance {} / resource pool {} for [test] failover / migration...",
                    randomRp.vcUuid, randomRp.resourcePoolMoId
            );
            return randomRp;
    }

    /**
     * Validates VM with specified id exists in VcloudDirector and return {@link VcloudSeedVm} object
     * containing Seed VM data.
     *
     * @return seedVM {@link VcloudSeedVm}
     */
    public VcloudSeedVm validateSeedVmExists(String seedVmId) {

        // search for VM
        Optional<QueryResultAdminVMRecordType> seedVmRec = vcloudInventoryService.findFirstAdmin(QueryType.ADMIN_VM, QueryFormat.IDRECORDS,
                "id==" + seedVmId);
        // The VM is looked up by its vCloud id; no match raises VirtualMachineNotFoundException
        // before any client is acquired.
        if (seedVmRec.isEmpty()) {
            log.debug("Virtual machine {} was not found", seedVmId);
            throw new VirtualMachineNotFoundException(seedVmId);
        }
        // resolveSeedPlacement later uses this moref, together with the vCenter UUID, to ask the
        // manager for placement.
        String seedVmMoId = seedVmRec.get().getMoref();

        // Any status other than powered off, compared by its string name, rejects the seed VM.
        if (!seedVmRec.get().getStatus().equals(Const.ResourceStatus.POWERED_OFF.name())) {
            throw new InvalidVmStateException();
        }

        // retrieve additional details for the selected vm
        var seedVm = (VmType) null;
        // Placeholder values; both variables are overwritten inside the try block before they are
        // used.
        var storageProfileId = "";
        List<DiskPlacement> disksNoPlacement = new ArrayList<>();
        try (VcloudClient vc = vcloudConnector.acquireAdmin()) {
            seedVm = vc.getVm(seedVmId);
            // The VM-level storage profile id is taken from the href of the VM's storage profile
            // reference.
            storageProfileId = VcdApiUtil.href2id(seedVm.getStorageProfile().getHref());

            var diskListType = vc.getVmDisks(seedVmId);
            // Only items whose resource type equals the hard disk type are kept. Each becomes a
            // DiskPlacement keyed by its InstanceID parsed as an integer, with the true flag set
            // and the disk's own storage profile id. A non-numeric InstanceID makes
            // Integer.valueOf throw NumberFormatException.
            disksNoPlacement = diskListType.getItem()
                    .stream()
                    .filter(item -> item.getResourceType().getValue().equals(VmHardwareHelper.DISK_RESOURCE_TYPE)) // Only hard disks
                    .map(item -> new DiskPlacement(
                            Integer.valueOf((item.getInstanceID().getValue())),
                            null, null,
                            true,
                            VcdApiUtil.href2id((String)item.getHostResource().get(0).getOtherAttributes().get(VCLOUD_STORAGE_PROFILE_ATTRIBUTE)), null))
                    .collect(Collectors.toList());
        }

        // ensure the vc exists
        var vcId = seedVmRec.get().getVc();
        // The vCenter record is needed for its UUID, which the manager placement query in
        // resolveSeedPlacement takes instead of the vCloud vc id.
        Optional<QueryResultVirtualCenterRecordType> seedVc = vcloudInventoryService.findFirstAdmin(QueryType.ADMIN_VC, QueryFormat.IDRECORDS,
                "id==" + vcId
        );
        if (seedVc.isEmpty()) {
            log.debug("vCenter {} was not found", vcId);
            throw new VcloudVCenterIdNotFoundException(vcId);
        }
        var seedVcUuid = seedVc.get().getUuid();

        // Datastore id, datastore moref and vmx folder stay null here; resolveSeedPlacement
        // supplies them.
        var seedVmNoPlacement = new VcloudSeedVm(
                seedVmId, seedVmMoId, vcId, seedVcUuid, disksNoPlacement, storageProfileId,
                null, null, null, seedVmRec.get().isEncrypted()
        );
        return seedVmNoPlacement;
    }


    /**
     * Fills in the missing information needed to -otherwise valid Seed VM object:
     *  - datastore id, mo id to store files to, and vmx folder
     *  - disk placement
     *
     * @return VcloudSeedVm with complete disk placement
     */
    public VcloudSeedVm resolveSeedPlacement(VcloudSeedVm seedVmNoPlacement, int replicatedDisksCount) {
        String datastoreMoId = null;
        String datastoreParentMoId = null;
        String vmxFolder = null;
        Map<Integer, DiskPlacement> diskPlacements;
        // The manager reports the VMX datastore, its parent, the VMX folder and the per-disk
        // placements of the seed VM on the local site.
        try (ManagerClient mgr = managerConnector.acquireAdmin()) {
            var vmPlacementInfo = mgr.getVmPlacementInfo(
                    runtimeConfig.localSite(), seedVmNoPlacement.vcUuid, seedVmNoPlacement.vmMoId
            );
            datastoreMoId = vmPlacementInfo.vmxDatastoreId;
            datastoreParentMoId = vmPlacementInfo.vmxDatastoreParentId;
            vmxFolder = vmPlacementInfo.vmxFolder;

            // The placements are indexed by disk key so they can be matched to seed disks;
            // duplicate disk keys make Collectors.toMap throw IllegalStateException.
            diskPlacements = vmPlacementInfo.diskPlacements.stream()
                    .collect(Collectors.toMap(dp -> dp.diskKey, Function.identity()));
        }

        // The number of disk placements must match the number of replicated disks
        if (diskPlacements.size() != replicatedDisksCount) {
            // For example, if the manager reports 2 disk placements but 3 disks are replicated,
            // the seed VM is rejected.
            throw new SeedVmDiskMismatchException();
        }

        // validate and resolve local datastore
        String datastoreId = null;
        // The datastore is searched by moref and scoped to the seed VM's vCenter, since morefs are
        // only unique within one vCenter.
        Optional<QueryResultDatastoreRecordType> datastore = vcloudInventoryService.findFirstAdmin(QueryType.DATASTORE, QueryFormat.IDRECORDS,
                "moref==" + datastoreMoId + ";vc==" + seedVmNoPlacement.vcId
        );
        // DS refered by MoId is not found, trying to find parent DS
        if (datastore.isEmpty()) {
            // Second lookup uses the parent moref from the manager, under the same vCenter scope.
            datastore = vcloudInventoryService.findFirstAdmin(QueryType.DATASTORE, QueryFormat.IDRECORDS,
                    "moref==" + datastoreParentMoId + ";vc==" + seedVmNoPlacement.vcId);
        }
        if (datastore.isEmpty()) {
            log.warn("Unable to find datastore in VCD by vcId {} and datastore mo-id {}", seedVmNoPlacement.vcId, datastoreMoId);
            throw new VcloudDatastoreNotFoundException();
        }
        // The URN returned by the query is reduced to a plain id.
        datastoreId = VcdApiUtil.urn2id(datastore.get().getId());

        // Create final Seed VM with disk placements
        List<DiskPlacement> seedDisksWithPlacement = seedVmNoPlacement.seedDisks.stream()
                .map(dp -> diskPlacements.get(dp.diskKey).withStorageProfileId(dp.storageProfileId))
                .collect(Collectors.toList());



        // Each seed disk from validateSeedVmExists is replaced by the manager placement with the
        // same disk key, keeping the vCloud storage profile id. The stored moref is always the VMX
        // datastore moref, even when datastoreId came from the parent match.
        var seedVm = new VcloudSeedVm(seedVmNoPlacement.vmId, seedVmNoPlacement.vmMoId,
                seedVmNoPlacement.vcId, seedVmNoPlacement.vcUuid, seedDisksWithPlacement, seedVmNoPlacement.storageProfileId,
                datastoreId, datastoreMoId, vmxFolder, seedVmNoPlacement.encrypted);

        log.debug("Found seedVM: {}", seedVm);
        return seedVm;
    }
    
    /**
     * Collects the morefs of the resource pools behind every edge cluster of the vim server;
     * failover candidates in these pools are dropped.
     */
    private List<String> getEdgeResourcePoolsMoIds(JsonVcloudClient jsonVc, String vimServerUuid, Supplier<Void> touch) {
        List<EdgeCluster> edgeClusters = jsonVc.getAllEdgeClusters(vimServerUuid, null, touch);

        return edgeClusters.stream()
                .map(edgeCluster -> edgeCluster.resourcePool.moref)
                .collect(Collectors.toList());
    }

    /**
     * Narrows the VDC's resource pools in four steps: VDC relations, minus edge cluster pools,
     * minus pools the manager reports as unable to reach the datastore, minus pools whose parent
     * is not an enabled pool of the provider VDC. It throws instead of returning an empty list.
     */
    private List<VcResourcePool> findDatastoreAccessibleResourcePools(
            JsonVcloudClient jsonVc, String vimServerUuid, String vcUuid, UUID vdcUuid, String datastoreMoId, Supplier<Void> touch
    ) {
        log.debug("Looking for resource pools for vdc {} - datastore {}", vdcUuid, datastoreMoId);
        // The candidates come from the VDC-to-resource-pool relation, filtered by VDC and vim
        // server; the parent moref is unknown at this point and stays null.
        var resourcePools = vcloudInventoryService.queryAdmin(QueryType.VDC_RESOURCEPOOL, QueryFormat.IDRECORDS,
                "vdc==" + vdcUuid + ";vc==" + vimServerUuid
        ).stream()
                .map(relation -> new VcResourcePool(vimServerUuid, vcUuid, relation.getResourcePoolMoref(), null))
                .collect(Collectors.toList());
        // The provider VDC is resolved early, so a missing org VDC fails with
        // VirtualDCNotFoundException before any manager call.
        var pvdcId = getPvdcIdForOvdc(vdcUuid.toString());
        List<String> edgeResourcePoolsMoIds = getEdgeResourcePoolsMoIds(jsonVc, vimServerUuid, touch);


        // Pools backing edge clusters are removed from the candidates.
        resourcePools = resourcePools.stream()
                .filter(rp -> !(edgeResourcePoolsMoIds.contains(rp.resourcePoolMoId)))
                .collect(Collectors.toList());

        // Reached when the VDC has no pools at all or only edge cluster pools.
        if (resourcePools.isEmpty()) {
            log.error("No resource pools were found");
            throw new NoResourcePoolsException(vdcUuid.toString());
        }

        // check which resource pools can access the datastore by requesting
        // manager to do that
        List<ResourcePoolInfo> availableResourcePools;
        // Unlike the other manager calls in this class, this one uses acquire() rather than
        // acquireAdmin(). The manager returns the accessible pools together with their parent ids,
        // which the next filter needs.
        try (ManagerClient mgr = managerConnector.acquire()) {
            availableResourcePools = mgr.checkDatastoreAccessibility(
                    new DatastoreAccessibilityRequest(
                            vcUuid, datastoreMoId,
                            resourcePools.stream()
                                    .map(rp -> rp.resourcePoolMoId)
                                    .collect(Collectors.toList())
                    )
            );
        }

        // finally return the resource pools whose parent is an enabled resource pool of the provider vdc
        var allowedRPsMoIds = getEnabledPvdcResourcePools(pvdcId);
        // A pool is kept only if its parent moref is in the enabled set; for example, a pool whose
        // parent is a disabled provider pool is dropped even though it reaches the datastore.
        var matchingResourcePools = availableResourcePools.stream()
                .filter(rpInfo -> allowedRPsMoIds.contains(rpInfo.parentId))
                .map(rpInfo -> new VcResourcePool(vimServerUuid, vcUuid, rpInfo.id, rpInfo.parentId))
                .collect(Collectors.toList());
        if (matchingResourcePools.isEmpty()) {
            log.error("Datastore {} is inaccessible from all enabled resource pools that back vdc {}", datastoreMoId, vdcUuid);
            throw new DatastoreFault();
        }

        return matchingResourcePools;
    }


    /**
     * Reads the provider VDC reference from the admin org VDC record; no record gives
     * VirtualDCNotFoundException.
     */
    private String getPvdcIdForOvdc(String vdcId) {
        return vcloudInventoryService.findFirstAdmin(QueryType.ADMIN_ORGVDC, QueryFormat.IDRECORDS, 
                "id==" + vdcId)
                .map(QueryResultAdminVdcRecordType::getProviderVdc)
                .orElseThrow(() -> new VirtualDCNotFoundException(vdcId));
    }

    /**
     * Returns the morefs of the provider VDC's enabled resource pools as a set, used for
     * membership checks on parent ids.
     */
    private Set<String> getEnabledPvdcResourcePools(String pvdcId) {
        return vcloudInventoryService.queryAdmin(QueryType.RESOURCE_POOL, QueryFormat.IDRECORDS, 
                "providerVdc==" + pvdcId + ";isEnabled==true"
        ).stream()
                .map(QueryResultResourcePoolRecordType::getMoref)
                .collect(Collectors.toSet());
    }

    /**
     * Immutable pool descriptor; parentResourcePoolMoId is null for candidates and set only for
     * pools returned after the manager check.
     */
    protected static class VcResourcePool {
        public final String vimServerId, vcUuid, resourcePoolMoId, parentResourcePoolMoId;

        public VcResourcePool(String vimServerId, String vcUuid, String resourcePoolMoId, String parentResourcePoolMoId) {
            this.vimServerId = vimServerId;
            this.vcUuid = vcUuid;
            this.resourcePoolMoId = resourcePoolMoId;
            this.parentResourcePoolMoId = parentResourcePoolMoId;
        }

        @Override
        public String toString() {
            return "VcResourcePool{" +
                    "vimServerId='" + vimServerId + '\'' +
                    ", vcUuid='" + vcUuid + '\'' +
                    ", resourcePoolMoId='" + resourcePoolMoId + '\'' +
                    ", parentResourcePoolMoId='" + parentResourcePoolMoId + '\'' +
                    '}';
        }
    }


    /*
     * Entity name resolution
     */

    public String resolveVappEntityName(String targetOrg, String vappName, String additionalFilter) {
        // The caller's admin role selects the admin query variant; the same check inside
        // resolveEntityName decides whether the filter gets an org clause.
        return resolveEntityName(null, targetOrg, vappName, additionalFilter,
                securityHolder.isAdmin() ? this::queryVcdVappNamesAdmin : this::queryVcdVappNamesUser);
    }

    public String resolveVmEntityName(String targetOrg, String vmName, String additionalFilter) {
        return resolveEntityName(null, targetOrg, vmName, additionalFilter,
                securityHolder.isAdmin() ? this::queryVcdVmNamesAdmin : this::queryVcdVmNamesUser);
    }

    /**
     * The org is given by id, so resolveEntityName skips the org name lookup for admins.
     */
    public String resolveVappEntityName(UUID targetOrgId, String vappName) {
        return resolveEntityName(targetOrgId.toString(), null, vappName, null,
                securityHolder.isAdmin() ? this::queryVcdVappNamesAdmin : this::queryVcdVappNamesUser);
    }

    /**
     * Any name in the returned collection counts as taken. The name is returned as is when free,
     * otherwise with the first free numbered suffix, and after that with a random UUID.
     */
    private String resolveEntityName(String targetOrgId, String targetOrg, String entityName, String filterAddition,
                                     Function<String, Collection<String>> f) {
        // The trailing wildcard matches every name starting with the encoded entity name, so one
        // query returns the plain name and all its suffixed forms, for example "Web", "Web (1)",
        // "Web (2)".
        String filter =  "name==" + RequestHelper.encode(entityName) + "*";
        if (StringUtils.isNotBlank(filterAddition)) {
            filter += ";" + filterAddition;
        }
        // Only admin queries are scoped to an org; user queries rely on the user's own visibility.
        if (securityHolder.isAdmin()) {
            if (StringUtils.isNotBlank(targetOrgId)) {
                filter += ";org==" + targetOrgId;
            } else {
                Optional<String> vcdOrgId = queryVcdOrgId(targetOrg);
                if (!vcdOrgId.isPresent()) {
                    log.warn("Unable to fetch org ID of org " + targetOrg);
                    // If the org name cannot be resolved, no query is made and the name gets a
                    // random UUID suffix, so the result is still unlikely to collide.
                    return entityName + "-" + UUID.randomUUID(); // continue by assigning new UUID
                }
                filter += ";org==" + vcdOrgId.get();
            }
        }

        Collection<String> entityRecords = f.apply(filter);

        // fast path : original name was not used, so just use it
        if (!entityRecords.contains(entityName)) {
            return entityName;
        }

        // use the first non used name. Keep an upper limit of 20 for preventing
        // from ending up in this for loop for too long
        for (int i = 1; i < MAX_NAME_SUFFIX; i++) {
            // With "Web" and "Web (1)" taken, i = 1 is skipped and "Web (2)" is returned.
            var recoveredName = entityName + " (" + i + ")";
            if (!entityRecords.contains(recoveredName)) {
                return recoveredName;
            }
        }

        // give up and give a very unique name
        return entityName + "-" + UUID.randomUUID().toString();
    }

    /**
     * Each of the four name queries returns the names as a set, so duplicate names across records
     * collapse and contains checks stay cheap.
     */
    private Collection<String> queryVcdVappNamesAdmin(String filter) {
        return vcloudInventoryService.queryAdmin(QueryType.ADMIN_VAPP, QueryFormat.RECORDS, filter).stream()
                .map(QueryResultAdminVAppRecordType::getName)
                .collect(Collectors.toSet());
    }

    private Collection<String> queryVcdVappNamesUser(String filter) {
        return vcloudInventoryService.query(QueryType.VAPP, QueryFormat.RECORDS, filter).stream()
                .map(QueryResultVAppRecordType::getName)
                .collect(Collectors.toSet());
    }

    private Collection<String> queryVcdVmNamesAdmin(String filter) {
        return vcloudInventoryService.queryAdmin(QueryType.ADMIN_VM, QueryFormat.RECORDS, filter).stream()
                .map(QueryResultAdminVMRecordType::getName)
                .collect(Collectors.toSet());
    }

    private Collection<String> queryVcdVmNamesUser(String filter) {
        return vcloudInventoryService.query(QueryType.VM, QueryFormat.RECORDS, filter).stream()
                .map(QueryResultVMRecordType::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Resolves an org name to its id; an empty result leads resolveEntityName to the random UUID
     * fallback.
     */
    private Optional<String> queryVcdOrgId(String orgName) {
        return vcloudInventoryService.findFirstAdmin(QueryType.ORGANIZATION, QueryFormat.IDRECORDS,
                        "name==" + RequestHelper.encode(orgName))
                .map(QueryResultRecordType::getId);
    }

}
