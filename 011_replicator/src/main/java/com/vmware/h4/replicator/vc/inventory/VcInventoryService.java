/*
 * Answers inventory questions about the vCenter servers listed in the lookup service: VMs,
 * networks, datastores, compute resources, datacenters, permissions and VM placement. Most public
 * methods open a VcConnection from VcConnector in try-with-resources. Depending on the method,
 * that connection is keyed by vcId, by VlsiSettings, or is a manager's monitoring connection. The
 * method then reads stubs or passes the connection's settings to a collector or browser service,
 * and maps the result into API types. Paged queries load a vCenter's full list, then filter, sort
 * and slice it in memory. VM results are then enriched in two passes: UUID network ids are swapped
 * for managed object ids, then network names are attached.
 */
package com.vmware.h4.replicator.vc.inventory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.api.DatastoreInfo;
import com.vmware.h4.common.api.VmPlacementInfo;
import com.vmware.h4.common.api.spaf.DatastoreQuery;
import com.vmware.h4.common.api.spaf.VcVmQuery;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.common.util.ManagedEntityHelper;
import com.vmware.h4.common.util.UUIDUtil;
import com.vmware.h4.exceptions.common.FailedToCreateLookupServiceGateway;
import com.vmware.h4.exceptions.common.NotFoundException;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.replicator.api.H4ReplicationId;
import com.vmware.h4.replicator.api.ResourcePoolInfo;
import com.vmware.h4.replicator.api.exceptions.FailedToRetrieveVcEndpoints;
import com.vmware.h4.replicator.api.exceptions.FailedToRetrieveVirtualMachinePowerState;
import com.vmware.h4.replicator.api.exceptions.VirtualMachineNotFoundException;
import com.vmware.h4.replicator.api.inventory.ConnectionState;
import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.ExtendedNicInfo;
import com.vmware.h4.replicator.api.inventory.ExtendedVmInfo;
import com.vmware.h4.replicator.api.inventory.NicInfo;
import com.vmware.h4.replicator.api.inventory.ResourcePoolDatastoreAccess;
import com.vmware.h4.replicator.api.inventory.VcDatastoreAccessInfo;
import com.vmware.h4.replicator.api.inventory.VcEntityType;
import com.vmware.h4.replicator.api.inventory.VcInventoryItem;
import com.vmware.h4.replicator.api.inventory.VcenterSummary;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.inventory.VmPowerState;
import com.vmware.h4.replicator.api.inventory.VmToolsInfo;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.api.replication.destination.DatacenterInfo;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.config.ThreadConfig;
import com.vmware.h4.replicator.model.AuthenticatedUserDetails;
import com.vmware.h4.replicator.services.AllowedVcentersService;
import com.vmware.h4.replicator.services.onprem.OnPremTokenManager;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.h4.replicator.util.VirtualDeviceHelper;
import com.vmware.h4.replicator.util.VirtualDiskHelper;
import com.vmware.h4.replicator.vc.ComputeBrowserService;
import com.vmware.h4.replicator.vc.DatacenterBrowserService;
import com.vmware.h4.replicator.vc.DatastoreBrowserService;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.h4.replicator.vc.VcService;
import com.vmware.h4.replicator.vc.VcVmBrowserService;
import com.vmware.http.UriHelper;
import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.RequestBodyProvider;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.json.RestFactory;
import com.vmware.rest.client.security.CustomTrustManager;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.ConfigInfoEx;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vim.version.version10;
import com.vmware.vim.binding.vim.version.version9;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.ToolsConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.SimpleContext;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.http.HttpSettings;
import com.vmware.vlsi.client.sso.ServiceEndpoint;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.io.InputStream;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class VcInventoryService {

   private static final Logger log = LoggerFactory.getLogger(VcInventoryService.class);
   /**
    * Ordering used when a VM or datastore query carries no sort: ascending by "name". The VM and
    * datastore comparators read this list.
    */
   private static final List<SortingInfo> DEFAULT_SORT =
         Collections.singletonList(new SortingInfo("name", SortingInfo.Direction.ASC));

   @Autowired
   protected SimpleContext simpleCtx;
   @Autowired
   protected VcConnector vcConnector;
   @Autowired
   protected VcService vcService;
   @Autowired
   protected RuntimeConfig runtimeConfig;
   @Autowired
   protected VirtualDiskHelper virtualDiskHelper;
   @Autowired
   protected DatastoreHelper datastoreHelper;
   @Autowired
   protected ResourceFactory<VcConnection, VlsiSettings> vcFactory;
   @Autowired
   protected PropertyCollectorUtil pcUtil;
   @Autowired
   protected PagingUtil pagingUtil;
   @Autowired
   protected Environment environment;
   /**
    * Optional bean, so it may be null. It is only dereferenced in validateCloudPolicy, and only
    * while the "onprem" profile is active.
    */
   @Autowired(required = false)
   protected OnPremTokenManager tokenManager;
   @Autowired
   protected SecretKeeper secretKeeper;
   @Autowired
   protected VirtualDeviceHelper virtualDeviceHelper;
   @Autowired
   protected H4SecurityHolder h4SecurityHolder;
   /**
    * Page size passed to every browser service built here (VM, datastore, compute and datacenter).
    * It falls back to 99 when the property is not set.
    */
   @Value("${propertycollector.vmpagesize:99}")
   protected int pcVmPageSize;
   /**
    * Its isAllowed method is the filter that getVcEndpoints hands to the lookup service gateway,
    * so every endpoint-based browse sees only allowed vCenters.
    */
   @Autowired
   protected AllowedVcentersService allowedVcenters;


   /**
    * Loads the VM over the latest connection for vcId. The connection's instance UUID becomes the
    * vcId stored on the result. ExtendedVmInfo is then narrowed to VmInfo, with each NIC rebuilt
    * as a plain NicInfo from the six fields the two types share. An unknown vmId surfaces as
    * VirtualMachineNotFoundException, raised by the private getVmInfo.
    */
   public VmInfo getVm(final String vcId, final String vmId) {
      try (VcConnection vcConn = vcConnector.acquireLatest(vcId)) {
         ExtendedVmInfo extendedVmInfo = getVmInfo(vcConn, vcConn.getContent().getAbout().getInstanceUuid(), vmId);

         return new VmInfo(extendedVmInfo.id, extendedVmInfo.vcId, extendedVmInfo.name,
                           extendedVmInfo.hardwareVersion, extendedVmInfo.cpus, extendedVmInfo.memory,
                           extendedVmInfo.powerState, extendedVmInfo.disks,
                           extendedVmInfo.nics.stream().map(
                                 en -> new NicInfo(en.nicKey, en.macAddress, en.networkId, en.networkName, en.isConnected,
                                                   en.startConnected)).collect(Collectors.toList()),
                           extendedVmInfo.cryptoKey, extendedVmInfo.isHbrReplicated, extendedVmInfo.connectionState,
                           extendedVmInfo.numCoresPerSocket);
      }
   }

   /**
    * Same lookup as getVm, but the ExtendedVmInfo is returned as built, keeping the extended NIC
    * data.
    */
   public ExtendedVmInfo getExtendedVm(final String vcId, final String vmId) {
      try (VcConnection vcConn = vcConnector.acquireLatest(vcId)) {
         return getVmInfo(vcConn, vcConn.getContent().getAbout().getInstanceUuid(), vmId);
      }
   }

   /**
    * Retrieves a list of VMs from a vCenter.
    *
    * @param vcId vCenter ID
    * @param query query parameters
    * @return a page of retrieved VMs
    */
   public QueryResult<VmInfo> getPagedVms(final String vcId, final VcVmQuery query, final Optional<String> token) {
      // The token is checked before any vCenter is contacted. Outside the "onprem" profile it is
      // ignored.
      validateCloudPolicy(token);
      // Limit and offset are normalised by PagingUtil. The same two values are echoed back in the
      // QueryResult.
      final int limit = pagingUtil.limit(query.limit);
      final int offset = pagingUtil.offset(query.offset);
      // The whole VM list for the vCenter is fetched, then filtered and paged in memory. An
      // unknown vcId, or any failure while browsing, yields an empty stream and so an empty page
      // with total 0.
      Stream<VmInfo> vmStream = browseVms(vcId).stream();
      // Enrichment runs after slicing, so the network lookups cover only VMs on the returned page.
      // Opaque ids are remapped first so the name lookup receives managed object ids. A null
      // managerId makes both passes connect with vcConnector.acquire(vcId).
      return withNetworkNames(withMoIdsForOpaqueNetworks(getVmInfoQueryResult(query, limit, offset, vmStream), vcId,
                                                         null), vcId, null);
   }

   /**
    * Manager-scoped variant. Browsing uses the manager's latest monitoring connection, both
    * enrichment passes use monitoring connections for managerId, and no token check is made.
    */
   public QueryResult<VmInfo> getPagedVmsByManager(String vcId, VcVmQuery query, UUID managerId) {
      final int limit = pagingUtil.limit(query.limit);
      final int offset = pagingUtil.offset(query.offset);
      final Stream<VmInfo> vmStream = browseVms(vcId, managerId).stream();
      return withNetworkNames(
            withMoIdsForOpaqueNetworks(getVmInfoQueryResult(query, limit, offset, vmStream), vcId, managerId), vcId,
            managerId);
   }

   /**
    * Picks the page's VMs that have at least one NIC whose networkId parses as a UUID. It fetches
    * those VMs' opaque networks in one collector run and rewrites the matching NIC ids to managed
    * object ids. Total, offset and limit are copied unchanged.
    */
   private QueryResult<VmInfo> withMoIdsForOpaqueNetworks(QueryResult<VmInfo> qr, String vcId, UUID managerId) {
      List<String> vmIds = qr.items
            .stream()
            .filter(vmInfo -> vmInfo.nics.stream().anyMatch(nic -> UUIDUtil.isUuid(nic.networkId)))
            .map(vmInfo -> vmInfo.id)
            .collect(Collectors.toList());
      // No UUID network ids on this page, so no connection is opened and the same result object is
      // returned.
      if (vmIds.isEmpty()) {
         return qr;
      }

      Map<String, String> opaqueNetIdToMoId = opaqueNetworkIdMapping(vmIds, vcConnectionSupplier(vcId, managerId));

      // Only VMs selected above are rebuilt with new NIC lists; every other VM passes through as
      // the same instance.
      List<VmInfo> updatedItems = qr.items
            .stream()
            .map(vm -> vmIds.contains(vm.id) ? vm.withNics(updateOpaqueNetworkForNics(vm.nics, opaqueNetIdToMoId))
                                             : vm)
            .collect(Collectors.toList());

      return new QueryResult<>(updatedItems, qr.total, qr.offset, qr.limit);
   }

   /**
    * Single-VM form used by the public getVmInfo. It applies the same UUID test, but connects with
    * the given VlsiSettings instead of a vcId or managerId.
    */
   private List<ExtendedNicInfo> withMoIdsForOpaqueNetworks(String vmId, List<ExtendedNicInfo> nics,
                                                            VlsiSettings vcSettings) {
      // When no NIC carries a UUID network id, the list is returned untouched and no connection is
      // opened.
      if (!nics.stream().anyMatch(nic -> UUIDUtil.isUuid(nic.networkId))) {
         return nics;
      }

      Map<String, String> opaqueNetIdToMoId = opaqueNetworkIdMapping(List.of(vmId), () -> vcConnector.acquire(vcSettings));

      return updateOpaqueNetworkForNics(nics, opaqueNetIdToMoId);
   }

   /**
    * Replaces a NIC's networkId only when the map holds that id. A UUID the collector did not
    * report keeps its original value. The unchecked cast back to T expects withNetworkId to return
    * the same NIC subtype it was called on, so ExtendedNicInfo lists stay ExtendedNicInfo.
    */
   private <T extends NicInfo> List<T> updateOpaqueNetworkForNics(List<T> nics, Map<String, String> opaqueNetIdToMoId) {
      return nics
            .stream()
            .map(nic -> opaqueNetIdToMoId.containsKey(nic.networkId) ? (T) nic.withNetworkId(opaqueNetIdToMoId.get(
                  nic.networkId)) : nic)
            .collect(Collectors.toList());
   }

   /**
    * Opens one connection from the supplier and runs OpaqueNetworkCollector with the listed VMs as
    * roots. Builds a map from opaque network id to managed object id. If the collector reports the
    * same opaque id twice, Collectors.toMap throws IllegalStateException.
    */
   private Map<String, String> opaqueNetworkIdMapping(List<String> vmIds, Supplier<VcConnection> vcConnSupplier) {
      try (VcConnection vcConn = vcConnSupplier.get()) {
         OpaqueNetworkCollector opaqueNetworkCollector = new OpaqueNetworkCollector(vcFactory, pcUtil);
         // VM ids are wrapped as VirtualMachine MoRefs to serve as the collector's roots. Only the
         // connection's settings are passed on.
         List<OpaqueNetworkCollector.OpaqueNetwork> opaqueNetworks = opaqueNetworkCollector.refresh(vcConn.getSettings(),
                                                                                                    vmIds.stream().map(
                                                                                                          id -> new MoRef(
                                                                                                                VirtualMachine.class,
                                                                                                                id)).collect(
                                                                                                          Collectors.toList()));
         return opaqueNetworks.stream()
                              .collect(Collectors.toMap(net -> net.opaqueNetworkId, net -> net.moId));
      }
   }

   /**
    * Collects the distinct non-null network ids from every NIC on the page and resolves them in a
    * single networks(...) call. Each NIC's networkName is then set from the id-to-name map. NICs
    * whose id is null or not returned get a null name. The lookup runs even when the id list is
    * empty.
    */
   private QueryResult<VmInfo> withNetworkNames(QueryResult<VmInfo> qr, String vcId, UUID managerId) {
      List<String> assignedNetworks = qr.items.stream()
                                              .flatMap(vmInfo -> vmInfo.nics.stream().map(n -> n.networkId))
                                              .filter(id -> id != null)
                                              .distinct()
                                              .collect(Collectors.toList());
      // The distinct step above keeps the requested ids unique. Duplicate ids in the collector's
      // reply would still make toMap throw.
      Map<String, String> networkNames = networks(vcConnectionSupplier(vcId, managerId), assignedNetworks)
            .stream()
            .collect(Collectors.toMap(n -> n.id, n -> n.name));
      return new QueryResult<>(qr.items.stream()
                                       .map(vm -> vm.withNics(vm.nics.stream().map(
                                             nic -> nic.withNetworkName(networkNames.get(
                                                   nic.networkId))).collect(Collectors.toList())))
                                       .collect(Collectors.toList()), qr.total, qr.offset, qr.limit);
   }

   /**
    * The lambda defers acquisition until a consumer calls get inside its own try-with-resources.
    * Each enrichment pass therefore opens and closes a separate connection. A null managerId
    * selects a plain connection by vcId.
    */
   private Supplier<VcConnection> vcConnectionSupplier(String vcId, UUID managerId) {
      return managerId != null ? () -> vcConnector.acquireMonitoringConnection(managerId, vcId) : () -> vcConnector
            .acquire(vcId);
   }

   /**
    * Single-VM name enrichment over a connection built from the given settings. It follows the
    * same rule as the page form: an unknown or null id leaves the name null.
    */
   private List<ExtendedNicInfo> withNetworkNames(List<ExtendedNicInfo> nics, VlsiSettings vcSettings) {
      List<String> assignedNetworks = nics.stream()
                                          .map(nic -> nic.networkId)
                                          .filter(Objects::nonNull)
                                          .distinct()
                                          .collect(Collectors.toList());
      // The name map is built from the Network ids found on the NICs, so it has to run after the
      // opaque UUIDs were replaced.
      Map<String, String> networkNames = networks(() -> vcConnector.acquire(vcSettings), assignedNetworks).stream()
                                                                                                          .collect(
                                                                                                                Collectors.toMap(
                                                                                                                      n -> n.id,
                                                                                                                      n -> n.name));
      return nics.stream()
                 .map(nic -> nic.withNetworkName(networkNames.get(nic.networkId)))
                 .collect(Collectors.toList());
   }

   /**
    * Filters apply in turn: case-insensitive name substring, exact id set, then encryption flag.
    * The matches are sorted and sliced. Example: 25 matches with offset 20 and limit 10 give
    * toIndex 30, clamped to 25, so the page holds 5 VMs and total is 25. Offset 30 gives an empty
    * page, with total still 25.
    */
   private QueryResult<VmInfo> getVmInfoQueryResult(VcVmQuery query, int limit, int offset, Stream<VmInfo> vmStream) {
      if (query.name.isPresent()) {
         vmStream = vmStream.filter(vm -> StringUtils.containsIgnoreCase(vm.name, query.name.get()));
      }

      if (query.ids.isPresent()) {
         // A set gives constant-time membership checks while filtering by the requested ids.
         Set<String> vmIds = new HashSet<>(query.ids.orElse(Collections.emptyList()));
         vmStream = vmStream.filter(vm -> vmIds.contains(vm.id));
      }

      if (query.encrypted.isPresent()) {
         // encrypted=true keeps VMs that have a crypto key; encrypted=false keeps those without
         // one.
         vmStream = vmStream.filter(vm -> query.encrypted.get().equals(vm.cryptoKey != null));
      }

      // The query's sort list replaces DEFAULT_SORT entirely; the two are not merged.
      List<SortingInfo> sort = query.sort.orElse(DEFAULT_SORT);
      vmStream = vmStream.sorted(new VmInfoComparator(sort));
      List<VmInfo> vms = vmStream.collect(Collectors.toList());
      List<VmInfo> result;

      // Only an offset strictly greater than the size lands here. An offset equal to the size goes
      // to the else branch and produces an empty subList.
      if (offset > vms.size()) {
         result = Collections.emptyList();
      } else {
         int fromIndex = offset;
         int toIndex = limit + offset;
         if (toIndex > vms.size()) {
            toIndex = vms.size();
         }
         // subList is a view backed by vms, so the page shares storage with the full sorted list.
         result = vms.subList(fromIndex, toIndex);
      }
      return new QueryResult<>(result, vms.size(), offset, limit);
   }

   /**
    * Default browse uses the latest VC connection for the matched endpoint, with no manager
    * scoping.
    */
   protected List<VmInfo> browseVms(String vcId) {
      return browseVms(vcId, endpoint -> vcConnector.acquireVcConnectionLatest(endpoint));
   }

   protected List<VmInfo> browseVms(String vcId, UUID managerId) {
      return browseVms(vcId, endpoint -> vcConnector.acquireMonitoringConnectionLatest(managerId, endpoint));
   }

   /**
    * Resolves vcId against the allowed lookup service endpoints; an unknown id returns an empty
    * list. Any exception while connecting or browsing is logged at warn level and also returns an
    * empty list, so callers see an unreachable vCenter as one with no VMs. Failures in
    * getVcEndpoints happen before the try and still propagate.
    */
   protected List<VmInfo> browseVms(String vcId, Function<ServiceEndpoint, VcConnection> vcConnectionGenerator) {
      List<ServiceEndpoint> vcEndpoints = getVcEndpoints();
      Optional<ServiceEndpoint> vCenter = vcEndpoints.stream().filter(v -> v.getInstanceId().equals(vcId)).findFirst();
      if (!vCenter.isPresent()) {
         return Collections.emptyList();
      }
      ServiceEndpoint endpoint = vCenter.get();
      try {
         try (VcConnection connection = vcConnectionGenerator.apply(endpoint)) {
            ViewManager viewManager = connection.createStub(ViewManager.class,
                                                            connection.getContent().getViewManager());
            ManagedObjectReference rootFolder = connection.getContent().getRootFolder();
            // The connection's API version is mapped to a binding version class. version9 and
            // version10 mark the vCenter as legacy for VcVmBrowserService.
            Class<?> versionClass = vcConnector.getVersionClass(connection.getApiVersion());
            boolean legacyVc = false;
            if (version9.class.equals(versionClass) || version10.class.equals(versionClass)) {
               legacyVc = true;
            }
            return new VcVmBrowserService(pcVmPageSize, vcFactory, pcUtil, virtualDiskHelper, virtualDeviceHelper,
                                          viewManager,
                                          rootFolder, legacyVc).browseVms(connection.getSettings(), vcId);
         }
      } catch (Exception e) {
         log.warn("Couldn't talk to VC {} due to {}", endpoint, e);
         return Collections.emptyList();
      }
   }

   /**
    * Reads config and runtime through a VirtualMachine stub. When config or hardware is absent,
    * the defaults stay: 0 CPUs, 0 memory, empty disk and NIC lists, null name and version. Power
    * and connection state are mapped by enum constant name, so a VIM value with no same-named
    * counterpart makes valueOf throw IllegalArgumentException.
    */
   public ExtendedVmInfo getVmInfo(VcConnection vcConn, String vcUuid, ManagedObjectReference vmRef) {

      final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmRef);
      final ConfigInfo config = vm.getConfig();

      int cpuCount = 0;
      int memorySize = 0;
      List<DiskInfo> disks = new ArrayList<>();
      List<ExtendedNicInfo> nics = new ArrayList<>();
      String hardwareVersion = null;
      String vmName = null;
      VmPowerState powerState = null;
      CryptoKey vmCryptoKey = null;
      boolean isHbrReplicated = false;
      ConnectionState connectionState = null;
      Integer numCoresPerSocket = null;

      // Hardware scalars are read whenever hardware is present, even if its device array is null.
      if (config != null && config.getHardware() != null) {
         if (config.getHardware().getDevice() != null) {
            VirtualDevice[] devices = config.getHardware().getDevice();
            // Controllers are indexed by device key so each disk's controller details can be
            // attached below.
            Map<Integer, VirtualController> controllers = virtualDeviceHelper.mapControllersByKey(devices);
            disks = virtualDeviceHelper.filterDevices(devices, VirtualDisk.class)
                                       .map(disk -> {
                                          DiskInfo diskInfo = virtualDiskHelper.toDiskInfo(disk, vmRef.getValue(),
                                                                                           vcUuid);
                                          // toDiskInfo may return null. Such disks are dropped by
                                          // the nonNull filter instead of having controller info
                                          // attached.
                                          if (diskInfo == null) {
                                             return null;
                                          }
                                          DiskInfo.ControllerInfo controllerInfo = virtualDiskHelper.mkControllerInfo(
                                                disk, controllers);
                                          return diskInfo.withControllerInfo(controllerInfo);
                                       })
                                       .filter(Objects::nonNull)
                                       .collect(Collectors.toList());
            nics = virtualDeviceHelper.filterDevices(devices, VirtualEthernetCard.class)
                                      .map(virtualDeviceHelper::toExtendedNicInfo)
                                      .collect(Collectors.toList());
            // Order matters. Opaque UUIDs are replaced by managed object ids before the name
            // lookup, which queries Network MoRefs. Each of these two steps opens another
            // connection from vcConn's settings.
            nics = withMoIdsForOpaqueNetworks(vmRef.getValue(), nics, vcConn.getSettings());
            nics = withNetworkNames(nics, vcConn.getSettings());
         }

         cpuCount = config.getHardware().getNumCPU();
         numCoresPerSocket = config.getHardware().getNumCoresPerSocket();
         memorySize = config.getHardware().getMemoryMB();
         vmName = config.getName();
         hardwareVersion = config.getVersion();
         vmCryptoKey = getVmCryptoKey(config);
         // A non-null replication config is what marks the VM as replicated in the result.
         isHbrReplicated = config.getRepConfig() != null;
      }

      RuntimeInfo runtimeInfo = vm.getRuntime();
      if (runtimeInfo != null) {
         if (runtimeInfo.getPowerState() != null) {
            powerState = VmPowerState.valueOf(vm.getRuntime().getPowerState().name());
         }
         if (runtimeInfo.getConnectionState() != null) {
            connectionState = ConnectionState.valueOf(vm.getRuntime().getConnectionState().name());
         }
      }

      return new ExtendedVmInfo(vmRef.getValue(), vcUuid, vmName, hardwareVersion, cpuCount, memorySize, powerState,
                                disks, nics, vmCryptoKey, isHbrReplicated, connectionState, numCoresPerSocket);
   }

   /**
    * Returns null when the config has no key id. Otherwise the result pairs the key id with its
    * provider id.
    */
   private CryptoKey getVmCryptoKey(ConfigInfo vmConfig) {

      CryptoKey cryptoKey = null;

      if (vmConfig.getKeyId() != null) {
         cryptoKey = new CryptoKey(vmConfig.getKeyId().keyId, vmConfig.getKeyId().providerId.id);
      }

      return cryptoKey;

   }

   /**
    * Wraps the string id as a VirtualMachine MoRef. ManagedObjectNotFound becomes
    * VirtualMachineNotFoundException. Every other failure is logged at debug level and rethrown
    * unchanged.
    */
   private ExtendedVmInfo getVmInfo(VcConnection vcConnection, String vcUuid, String vmId) {
      try {
         ManagedObjectReference vm = new MoRef(VirtualMachine.class, vmId);
         return getVmInfo(vcConnection, vcUuid, vm);
      } catch (ManagedObjectNotFound ex) {
         throw new VirtualMachineNotFoundException(vmId);
      } catch (Exception e) {
         log.debug("Failed to retrieve virtual machine {}", vmId, e);
         throw e;
      }
   }

   /**
    * Reaches HbrManager through the ServiceInstance internal content and asks it for the VM's
    * replication config. The vmReplicationId from that config becomes the H4ReplicationId.
    */
   public H4ReplicationId getConfiguredReplicationId(String vcId, String vmId) {
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {

         ServiceInstance serviceInstance = vcConn.createStub(ServiceInstance.class, "ServiceInstance");
         HbrManager hbrManager = vcConn
               .createStub(HbrManager.class, serviceInstance.retrieveInternalContent().getHbrManager());

         ManagedObjectReference sourceVmMoRef = new MoRef(VirtualMachine.class, vmId);
         return new H4ReplicationId(hbrManager.retrieveReplicationConfig(sourceVmMoRef).getVmReplicationId());

      } catch (ReplicationVmConfigFault replicationVmConfigFault) {
         // Caught before the generic handler. A VM without replication yields an H4ReplicationId
         // holding null instead of an error.
         log.trace("Replication not configured for virtual machine {}", vmId, replicationVmConfigFault);
         return new H4ReplicationId(null);
      } catch (Exception e) {
         log.trace("Failed to retrieve replication for virtual machine {}", vmId, e);
         // Any other failure, including a missing VM, is wrapped in GenericServerException.
         throw new GenericServerException(e);
      }
   }

   /**
    * Retrieve power state of given VM.
    *
    * @param vcId vCenter ID
    * @param vmId VM ID
    * @return power state of VM
    */
   public VmPowerState getVmPowerState(final String vcId, final String vmId) {
      // Maps the three VIM power states one-to-one. Any other value throws
      // FailedToRetrieveVirtualMachinePowerState carrying the state's text.
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {
         VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmId);
         VirtualMachine.PowerState vimPowerState = vm.getRuntime().getPowerState();
         switch (vimPowerState) {
            case poweredOff:
               return VmPowerState.poweredOff;
            case poweredOn:
               return VmPowerState.poweredOn;
            case suspended:
               return VmPowerState.suspended;
            default:
               throw new FailedToRetrieveVirtualMachinePowerState(vmId, vimPowerState.toString());
         }
      }
   }

   /**
    * Combines the tools install type and version with the guest id and full name from the VM
    * config. A null config or null tools info raises NullPointerException.
    */
   public VmToolsInfo getVmToolsInfo(final String vcId, final String vmId) {
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {

         VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmId);
         ConfigInfo configInfo = vm.getConfig();
         ToolsConfigInfo tools = configInfo.getTools();

         return new VmToolsInfo(tools.toolsInstallType, tools.toolsVersion, configInfo.guestId,
                                configInfo.guestFullName);
      }
   }

   /**
    * Find the allowed vCenter endpoints registered in the lookup service.
    *
    * @return List of allowed {@link ServiceEndpoint} in lookup service
    */
   public List<ServiceEndpoint> getVcEndpoints() {
      // A missing lookup service gateway is reported as FailedToCreateLookupServiceGateway before
      // any query is attempted.
      if (runtimeConfig.lsGateway() == null) {
         log.error("Lookup service address not configured");
         throw new FailedToCreateLookupServiceGateway();
      }
      try {
         // Any failure from the gateway becomes FailedToRetrieveVcEndpoints; the cause is kept
         // only in the debug log.
         return runtimeConfig.lsGateway().findAllVcs(allowedVcenters::isAllowed);
      } catch (Exception e) {
         log.debug("Cannot find VC endpoints", e);
         throw new FailedToRetrieveVcEndpoints();
      }
   }

   /**
    * Captures thread configurers from the calling thread, then builds summaries for every endpoint
    * in parallel. vCenters that fail produce null and are dropped. The finally re-runs configure
    * on the calling thread: a parallel stream can run elements on the caller itself, and
    * getVcenterSummary clears the configurers after each element.
    */
   public List<VcenterSummary> getVcenterServers(UUID managerId) {
      List<ThreadConfigurer<?>> configurers = ThreadConfigurer.initializeAll(ThreadConfig.THREAD_CONFIGURERS);

      try {
         return getVcEndpoints().parallelStream()
                                .map(endpoint -> getVcenterSummary(managerId, endpoint, configurers))
                                .filter(summary -> summary != null)
                                .collect(Collectors.toList());
      } finally {
         configurers.forEach(c -> c.configure());
      }
   }

   /**
    * Applies the captured configurers on whichever thread runs this element and clears them in
    * finally, even when the summary fails. Connection or summary errors are logged and turned into
    * null.
    */
   protected VcenterSummary getVcenterSummary(UUID managerId, ServiceEndpoint vcEndpoint,
                                              List<ThreadConfigurer<?>> configurers) {

      try {
         configurers.forEach(c -> c.configure());

         try (VcConnection vc = vcConnector.acquireMonitoringConnection(managerId, vcEndpoint)) {
            return vcService.getVcSummary(vcEndpoint.getInstanceId(), vc);
         } catch (Exception e) {
            log.warn("Couldn't talk to VC {} due to {}", vcEndpoint, e);
            return null;
         }
      } finally {
         configurers.forEach(c -> c.clear());
      }
   }

   /**
    * Monitoring settings for the manager are resolved once, before any connection. The supplier
    * then builds the connection from those settings.
    */
   public VcInventoryItem inventoryItem(final FOLDER_TYPE folderType, final UUID managerId, final String vcId,
                                        final String entity) {
      VlsiSettings settings = vcConnector.acquireMonitoringSettings(managerId, vcId);
      return inventoryItem(folderType, () -> vcConnector.acquire(settings), entity);
   }

   public VcInventoryItem inventoryItem(final FOLDER_TYPE folderType, final String vcId, final String entity) {
      return inventoryItem(folderType, () -> vcConnector.acquire(vcId), entity);
   }

   /**
    * Dispatches on the entity id prefix, and a blank entity means the root folder. "datacenter-"
    * returns the datacenter with its host, VM or datastore folder as its only child. "group-"
    * returns a folder with collected children. "domain-" returns a compute resource with its root
    * resource pool as child. "resgroup-" returns a pool's children without vApps. Any other prefix
    * throws BadUserInput after the connection closes.
    */
   private VcInventoryItem inventoryItem(final FOLDER_TYPE folderType, final Supplier<VcConnection> vcConnectionSupplier,
                                         final String entity) {

      try (VcConnection vc = vcConnectionSupplier.get()) {
         final String entityId = StringUtils.isBlank(entity) ? vc.getContent().getRootFolder().getValue() : entity;

         if (entityId.startsWith("datacenter-")) {
            Datacenter dc = vc.createStub(Datacenter.class, entityId);
            ManagedObjectReference child = null;
            if (FOLDER_TYPE.HOST.equals(folderType)) {
               child = dc.getHostFolder();
            } else if (FOLDER_TYPE.VM.equals(folderType)) {
               child = dc.getVmFolder();
            } else if (FOLDER_TYPE.DATASTORE.equals(folderType)) {
               child = dc.getDatastoreFolder();
            } else {
               // A datacenter accepts only HOST, VM and DATASTORE, so MOID_LIST ends up here.
               throw new RuntimeException("Unknown folder type");
            }
            // The inner item gets entityId as its parentId, so its parent is not fetched. The
            // outer item passes null, so the datacenter's own parent is read from vCenter.
            return mkItem(vc, null, dc._getRef(), Collections.singletonList(mkItem(vc, entityId, child, null)));
         }

         if (entityId.startsWith("group-")) {
            MoRef folderRef = new MoRef(Folder.class, entityId);
            // The collector receives the folder type and the folder id, with the folder as its
            // single root.
            List<VcInventoryItem> children = new VcInventoryCollector(folderType, entityId, vc, vcFactory,
                                                                      pcUtil).refresh(vc.getSettings(),
                                                                                      Collections.singletonList(
                                                                                            folderRef));
            return mkItem(vc, null, folderRef, children);
         }

         if (entityId.startsWith("domain-")) {
            ComputeResource res = vc.createStub(ComputeResource.class, entityId);
            return mkItem(vc, null, res._getRef(),
                          Collections.singletonList(mkItem(vc, entityId, res.getResourcePool(), null)));
         }

         if (entityId.startsWith("resgroup-")) {
            MoRef folderRef = new MoRef(ResourcePool.class, entityId);
            List<VcInventoryItem> children = new VcInventoryCollector(folderType, entityId, vc, vcFactory,
                                                                      pcUtil).refresh(vc.getSettings(),
                                                                                      Collections.singletonList(
                                                                                            folderRef));
            // Virtual apps are excluded from the children
            children = children.stream().filter(i -> i.type != VcEntityType.VirtualApp).collect(Collectors.toList());
            return mkItem(vc, null, folderRef, children);
         }
      }

      throw new BadUserInput("folder", entity);
   }

   /**
    * Convenience overloads: one resolves the connection by vcId, the other uses the manager's
    * monitoring connection.
    */
   public VcInventoryItem networks(final String vcId, final String resourcePoolId) {
      return networks(() -> vcConnector.acquire(vcId), resourcePoolId);
   }

   public VcInventoryItem networks(final UUID managerId, final String vcId, final String resourcePoolId) {
      return networks(() -> vcConnector.acquireMonitoringConnection(managerId, vcId), resourcePoolId);
   }

   /**
    * Returns the networks of the resource pool's owning compute resource. enrichChildren is false,
    * so a cluster without DRS does not get its hosts appended and the children stay networks only.
    */
   public VcInventoryItem networks(final Supplier<VcConnection> vcConnectionSupplier,
                                   final String resourcePoolId) {
      try (VcConnection vc = vcConnectionSupplier.get()) {
         ResourcePool pool = vc.createStub(ResourcePool.class, resourcePoolId);
         ManagedObjectReference owner = pool.getOwner();
         List<VcInventoryItem> children = new ComputeResourceChildCollector.NetworkCollector(owner.getValue(), vcFactory,
                                                                                             pcUtil).refresh(
               vc.getSettings(),
               Collections.singletonList(owner));
         return mkItem(vc, null, owner, children, false);
      }
   }

   /**
    * Resolves explicit network ids in one MOID_LIST collector run; the page and NIC enrichment use
    * this to get network names.
    */
   public List<VcInventoryItem> networks(final Supplier<VcConnection> vcConnectionSupplier,
                                         final List<String> ids) {
      try (VcConnection vc = vcConnectionSupplier.get()) {
         List<ManagedObjectReference> networkMorefs = ids.stream()
                                                         .map(id -> new MoRef(Network.class, id))
                                                         .collect(Collectors.toList());
         return new VcInventoryCollector(FOLDER_TYPE.MOID_LIST, null, vc, vcFactory, pcUtil).refresh(vc.getSettings(),
                                                                                                     networkMorefs);
      }
   }

   /**
    * Get the datastores of the compute resource owning the given resource pool.
    *
    * @param vcId vCenter ID
    * @param resourcePoolId resource pool ID
    * @return the owning compute resource with its datastores as children
    */
   public VcInventoryItem datastores(final UUID managerId, final String vcId, final String resourcePoolId) {
      // One settings object serves both the connection and the collector refresh, so both address
      // the same manager-scoped endpoint.
      VlsiSettings settings = vcConnector.acquireMonitoringSettings(managerId, vcId);
      try (VcConnection vc = vcConnector.acquire(settings)) {
         ResourcePool pool = vc.createStub(ResourcePool.class, resourcePoolId);
         ManagedObjectReference owner = pool.getOwner();
         List<VcInventoryItem> children = new ComputeResourceChildCollector.DatastoreCollector(owner.getValue(),
                                                                                               vcFactory,
                                                                                               pcUtil)
               .refresh(settings, Collections.singletonList(owner));
         return mkItem(vc, null, owner, children);
      }
   }

   /**
    * Get the hosts of the compute resource owning the given resource pool.
    *
    * @param vcId vCenter ID
    * @param resourcePoolId resource pool ID
    * @return the owning compute resource with its hosts as children
    */
   public VcInventoryItem hosts(final String vcId, final String resourcePoolId) {
      // Returns the hosts of the pool's owning compute resource. mkItem runs with enrichment, so a
      // cluster without DRS gets its hosts added a second time via mkComputeResource.
      try (VcConnection vc = vcConnector.acquire(vcId)) {
         ResourcePool pool = vc.createStub(ResourcePool.class, resourcePoolId);
         ManagedObjectReference owner = pool.getOwner();
         List<VcInventoryItem> hosts = new ComputeResourceChildCollector.HostCollector(owner.getValue(),
                                                                                       vcFactory,
                                                                                       pcUtil).refresh(vc.getSettings(),
                                                                                                       Collections
                                                                                                             .singletonList(
                                                                                                                   owner));
         return mkItem(vc, null, owner, hosts);
      }
   }

   /**
    * Get compute resources assigned to the datastore with the given MoRef ID.
    *
    * @param vcId vCenter ID
    * @param datastoreId datastore id
    * @return compute resources this datastore is assigned to.
    */
   public ResourcePoolDatastoreAccess computeByDatastore(final String vcId, final String datastoreId) {
      // Single-datastore wrapper that pairs the id with its compute resources.
      return new ResourcePoolDatastoreAccess(datastoreId,
                                             computeByDatastores(vcId, Collections.singletonList(datastoreId)));
   }

   public List<VcInventoryItem> computeByDatastores(final String vcId, final List<String> datastoreIds) {

      // Ids starting with "group-" are treated as datastore clusters and replaced by their member
      // datastore ids. Each expansion opens its own connection before the main one.
      List<String> expandedDsIds = datastoreIds.stream()
                                               .flatMap(
                                                     dsId -> dsId.startsWith("group-") ? getMemberDatastoreIds(vcId,
                                                                                                               dsId).stream() : Stream
                                                           .of(dsId))
                                               .collect(Collectors.toList());
      try (VcConnection vc = vcConnector.acquire(vcId)) {
         ViewManager viewManager = vc.createStub(ViewManager.class, vc.getContent().getViewManager());
         ManagedObjectReference rootFolder = vc.getContent().getRootFolder();
         return new ComputeBrowserService(pcVmPageSize, vcFactory, pcUtil, viewManager, rootFolder,
                                          expandedDsIds).browse(vc.getSettings());
      }
   }

   /**
    * Uses the first datacenter found for the datastore and throws NotFoundException when there is
    * none.
    */
   public DatacenterInfo datacenterByDatastore(final String vcId, final String datastoreId) {
      VcInventoryItem datacenter = datacenterByDatastores(vcId, Collections.singletonList(datastoreId)).stream()
                                                                                                       .findFirst()
                                                                                                       .orElseThrow(
                                                                                                             () -> new NotFoundException());
      return new DatacenterInfo(datacenter.id, datacenter.name);
   }

   public List<VcInventoryItem> datacenterByDatastores(final String vcId, final List<String> datastoreIds) {

      // Same "group-" expansion as computeByDatastores, so a datastore cluster id resolves through
      // its members.
      List<String> expandedDsIds = datastoreIds.stream()
                                               .flatMap(
                                                     dsId -> dsId.startsWith("group-") ? getMemberDatastoreIds(vcId,
                                                                                                               dsId).stream() : Stream
                                                           .of(dsId))
                                               .collect(Collectors.toList());
      try (VcConnection vc = vcConnector.acquire(vcId)) {
         ViewManager viewManager = vc.createStub(ViewManager.class, vc.getContent().getViewManager());
         ManagedObjectReference rootFolder = vc.getContent().getRootFolder();
         return new DatacenterBrowserService(pcVmPageSize, vcFactory, pcUtil, viewManager, rootFolder,
                                             expandedDsIds).browse(vc.getSettings());
      }
   }

   public DatacenterInfo datacenterByFolder(final String vcId, final String folderId) {
      try (VcConnection vc = vcConnector.acquire(vcId)) {
         // Walks up from the folder to its enclosing datacenter. The datacenter stub then supplies
         // the name.
         ManagedObjectReference dcMoRef = ManagedEntityHelper.getParentOfType(vc, new MoRef(Folder.class, folderId),
                                                                              Datacenter.class);
         Datacenter dc = vc.createStub(Datacenter.class, dcMoRef);
         return new DatacenterInfo(dcMoRef.getValue(), dc.getName());
      }
   }

   /**
    * Get datastore access info for the given vCenter ID.
    *
    * @param vcId vCenter ID
    * @return datastore access info collected from the compute resources and hosts of the given vCenter Server
    */
   public List<VcDatastoreAccessInfo> datastoreAccess(UUID managerId, final String vcId) {
      // Monitoring settings are resolved once and reused for both the connection and the collector
      // refresh.
      VlsiSettings settings = vcConnector.acquireMonitoringSettings(managerId, vcId);
      try (VcConnection vc = vcConnector.acquire(settings)) {
         ViewManager viewMgr = vc.createStub(ViewManager.class, vc.getContent().getViewManager());
         // A recursive container view over the root folder, restricted to ComputeResource and
         // HostSystem, is the single root for DatastoresByResourceCollector.
         ManagedObjectReference viewRef =
               viewMgr.createContainerView(vc.getContent().getRootFolder(),
                                           new TypeName[]{
                                                 pcUtil.getTypeName(ComputeResource.class),
                                                 pcUtil.getTypeName(HostSystem.class)
                                           },
                                           true);

         List<VcDatastoreAccessInfo> result =
               new DatastoresByResourceCollector(vcFactory, pcUtil).refresh(settings, Collections.singletonList(viewRef));

         return result;
      }
   }

   /**
    * Convenience form that turns child enrichment on, so a cluster without DRS gets its hosts
    * added.
    */
   protected VcInventoryItem mkItem(final VcConnection vc, final String parentId, final ManagedObjectReference ref,
                                    final List<VcInventoryItem> children) {
      return mkItem(vc, parentId, ref, children, true);
   }

   /**
    * Builds an item from the ref's type string; both cluster and standalone compute resources take
    * the compute path. Unknown types log a warning and return null, and callers place that null
    * into child lists as is. Ids and names come from stubs, so each call makes a round trip to
    * vCenter.
    */
   protected VcInventoryItem mkItem(final VcConnection vc, final String parentId, final ManagedObjectReference ref,
                                    final List<VcInventoryItem> children, final boolean enrichChildren) {
      switch (ref.getType()) {
         case "Datacenter":
            Datacenter dc = vc.createStub(Datacenter.class, ref);
            return new VcInventoryItem(ref.getValue(), VcEntityType.valueOf(ref.getType()),
                                       getParentId(parentId, dc), dc.getName(), children);

         case "Folder":
            Folder folder = vc.createStub(Folder.class, ref);
            return new VcInventoryItem(ref.getValue(), VcEntityType.valueOf(ref.getType()),
                                       getParentId(parentId, folder), folder.getName(), children);

         case "ClusterComputeResource":
         case "ComputeResource":
            return mkComputeResource(vc, parentId, ref, children, enrichChildren);

         case "ResourcePool":
            ResourcePool pool = vc.createStub(ResourcePool.class, ref);
            return new VcInventoryItem(ref.getValue(), VcEntityType.valueOf(ref.getType()),
                                       getParentId(parentId, pool), pool.getName(), children);

         default:
            log.warn("Unknown folder type: " + ref.getType());
            return null;
      }
   }

   /**
    * An explicit parentId wins. Otherwise the entity's parent is fetched from vCenter, and a root
    * entity with no parent yields null.
    */
   protected String getParentId(final String parentId, final ManagedEntity parent) {

      if (!StringUtils.isBlank(parentId)) {
         return parentId;
      }

      ManagedObjectReference parentRef = parent.getParent();
      return parentRef == null ? null : parentRef.getValue();
   }

   /**
    * The config returned by getConfigurationEx decides the type: ConfigInfoEx marks a cluster. For
    * a cluster with DRS disabled and enrichment on, its hosts are collected and appended after the
    * given children.
    */
   protected VcInventoryItem mkComputeResource(VcConnection vc, String parentId, ManagedObjectReference ref,
                                               List<VcInventoryItem> children, boolean enrichChildren) {
      ComputeResource resource = vc.createStub(ComputeResource.class, ref);
      ComputeResource.ConfigInfo configInfo = resource.getConfigurationEx();
      VcEntityType type = VcEntityType.ComputeResource;

      if (configInfo instanceof ConfigInfoEx) {
         type = VcEntityType.ClusterComputeResource;

         ConfigInfoEx clusterConfig = (ConfigInfoEx) configInfo;
         if (!clusterConfig.getDrsConfig().getEnabled() && enrichChildren) {
            List<VcInventoryItem> hosts =
                  new ComputeResourceChildCollector.HostCollector(ref.getValue(), vcFactory, pcUtil).refresh(
                        vc.getSettings(), Collections.singletonList(ref));
            // The list is copied first because callers pass Collections.singletonList, which
            // rejects addAll.
            children = new ArrayList<>(children);
            children.addAll(hosts);
         }
      }

      return new VcInventoryItem(ref.getValue(), type, getParentId(parentId, resource), resource.getName(), children);
   }

   /**
    * Check if the given datastore is accessible from the given compute resource ids.
    *
    * @param vcId vCenter ID
    * @param datastoreId datastore ID
    * @param resourcePoolIds resource pool IDs
    * @return list of the resource pools that the given datastore is accessible from
    */
   public List<ResourcePoolInfo> checkDatastoreAccessibility(final String vcId, final String datastoreId,
                                                             List<String> resourcePoolIds) {

      // Pool ids are collected into a set, so a duplicate is checked once and reported once;
      // result order follows set iteration, not input order. Each pool's owner is read as a
      // ClusterComputeResource, and a match records the pool with its parent id.
      List<ResourcePoolInfo> result = new ArrayList<>();
      Set<String> resPoolIds = new HashSet<>(resourcePoolIds);

      try (VcConnection vcConn = vcConnector.acquire(vcId)) {

         for (String resourcePoolId : resPoolIds) {

            ResourcePool resourcePool = vcConn.createStub(ResourcePool.class, resourcePoolId);
            ClusterComputeResource cluster =
                  vcConn.createStub(ClusterComputeResource.class, resourcePool.getOwner());

            ManagedObjectReference[] datastores = cluster.getDatastore();

            // Owners with no datastore list are skipped instead of failing. The break stops
            // scanning once the datastore is found.
            if (datastores != null) {
               for (ManagedObjectReference datastoreMoRef : datastores) {
                  if (datastoreMoRef.getValue().equals(datastoreId)) {
                     result.add(new ResourcePoolInfo(resourcePoolId, resourcePool.getParent().getValue()));
                     break;
                  }
               }
            }
         }
      }
      return result;
   }

   public VcInventoryItem getVmByName(String vcId, String vmName) {

      // The caller's manager peer comes from the authentication details in the Spring security
      // context. Its id selects monitoring settings, and its local credentials drive the REST
      // login below.
      ManagerPeer p = ((AuthenticatedUserDetails) SecurityContextHolder.getContext()
                                                                       .getAuthentication()
                                                                       .getDetails()).peer;

      HttpSettings vlsiSettings = vcConnector.acquireMonitoringSettings(p.id, vcId).getHttpSettings();
      // Only the host is taken from the monitoring settings; the REST endpoint is fixed to https
      // on port 443 under "/rest".
      URI uri = UriHelper.mkUri("https", vlsiSettings.getHost(), 443, "/rest");

      X509Certificate[] certificates = vcConnector.vcCertificates(vcId);

      // Trust is built from the certificates VcConnector holds for this vCenter, combined with a
      // NoopHostnameVerifier.
      CustomTrustManager trustManager = VcConnector.trustManager(certificates);
      RestSettings httpClientSettings = new RestSettings(uri, 30000, 1, new NoopHostnameVerifier(), null,
                                                         trustManager, null);

      try (RestClient client = new RestFactory().acquire(httpClientSettings)) {

         Map<String, List<String>> headers = client.defaultHeadersSupplier.get();
         // Session login uses Basic auth with the peer's local user and decrypted password. The
         // session id is read from the "value" field of the reply.
         headers.put("Authorization", Arrays.asList("Basic " + Base64.getEncoder().encodeToString(
                 (p.localUser + ":" + secretKeeper.decrypt(p.localPassword)).getBytes(Charsets.UTF_8))));
         Response<InputStream> response = client
              .genericExchange(HttpMethod.POST, "/com/vmware/cis/session", (RequestBodyProvider) null, headers);
         ObjectMapper objectMapper = new ObjectMapper();
         String sessionId = objectMapper.readTree(response.body).path("value").asText();

         // Headers are fetched again for the later calls, and only the session id header is added
         // to them.
         headers = client.defaultHeadersSupplier.get();
         headers.put("vmware-api-session-id", Arrays.asList(sessionId));
         try {
            response = client.genericExchange(HttpMethod.GET,
                                              "/vcenter/vm?filter.names.1=" + RequestHelper.encode(vmName),
                                              (RequestBodyProvider) null, headers);
            ArrayNode arrayNode = (ArrayNode) objectMapper.readTree(response.body).path("value");
            // Takes the first VM whose name matches. When the array is empty, get(0) returns null
            // and the resulting exception sends control to the collector fallback.
            String moid = arrayNode.get(0).path("vm").asText();
            return new VcInventoryItem(moid, VcEntityType.VirtualMachine, null, vmName, null);
         } finally {
            try {
               // The session is deleted after the lookup whether or not it succeeded; a failed
               // logout is only logged.
               client.genericExchange(HttpMethod.DELETE, "/com/vmware/cis/session", (RequestBodyProvider) null,
                                      headers);
            } catch (Exception logoutEx) {
               log.debug("Unable to delete vCenter REST session", logoutEx);
            }
         }
      } catch (Exception e) {
         log.warn("Unable to find vm by name", e);
         // Fallback for any REST failure. Every VM under the root folder is collected and matched
         // by exact name. No match throws VirtualMachineNotFoundException with a null id.
         try (VcConnection vcConn = vcConnector.acquire(vcId)) {
            List<VcInventoryItem> result = new VmCollector(vcConn, vcFactory, pcUtil).refresh(vcConn.getSettings(),
                                                                                              Collections
                                                                                                    .singletonList(
                                                                                                          vcConn.getContent()
                                                                                                                .getRootFolder()));
            return result.stream()
                         .filter(i -> vmName.equals(i.name))
                         .findAny()
                         .orElseThrow(() -> new VirtualMachineNotFoundException(null));
         }
      }
   }

   public VmPlacementInfo getVmPlacementInfo(String vcId, String vmId) {
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {
         VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmId);

         // Each virtual disk becomes a DiskPlacement with its key, datastore id, path, true, and
         // two nulls. Config, hardware and device list are read without null checks.
         List<DiskPlacement> diskPlacements = Arrays
              .stream(vm.getConfig().getHardware().getDevice())
              .filter(device -> device instanceof VirtualDisk)
              .map(device -> (VirtualDisk)device)
              .map(disk ->
                           new DiskPlacement(
                                 disk.key,
                                 virtualDiskHelper.getDatastoreId(disk),
                                 virtualDiskHelper.getDiskPath(disk),
                                 true,
                                 null,
                                 null
                           )
              ).collect(Collectors.toList());

         // The VMX folder, its datastore and that datastore's parent are resolved in sequence;
         // each later call needs the datastore id from the step before.
         String vmxConfigFolder = datastoreHelper.getVmxConfigFolder(vm);
         String vmxDatastoreId = datastoreHelper.getVmxDatastore(vcConn, vm);
         String vmxDatastoreParentId = datastoreHelper.getDatastoreParentId(vcConn, vmxDatastoreId);

         return new VmPlacementInfo(vmxConfigFolder, vmxDatastoreId, vmxDatastoreParentId, diskPlacements);
      }
   }

   /**
    * Name lookup over the manager's monitoring connection. It reuses getVmInfo, which also fetches
    * disks and NICs and runs the network enrichment.
    */
   public String getVmName(UUID managerId, String vcId, String vmId) {
      try (VcConnection vcConnection = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
         ExtendedVmInfo vmInfo = getVmInfo(vcConnection, vcConnection.getContent().getAbout().getInstanceUuid(), vmId);
         return vmInfo.name;
      }
   }

   /**
    * Lists the child entity ids of a datastore cluster. If the cluster is not found, its own id is
    * returned so the caller's expansion still yields one id.
    */
   protected List<String> getMemberDatastoreIds(final String vcId, final String dsClusterId) {
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {
         StoragePod cluster = vcConn.createStub(StoragePod.class, dsClusterId);
         return Arrays.stream(cluster.getChildEntity()).map(moref -> moref.getValue()).collect(Collectors.toList());
      } catch (ManagedObjectNotFound monf) {
         log.warn("DS cluster {} not found.", dsClusterId);
         return Arrays.asList(dsClusterId);
      }
   }

   /**
    * Get member DS of a DsCluster.
    *
    * @param vcId vCenter ID
    * @param dsClusterRef datastore cluster id
    * @return list of datastore objects. Each object's moRef id is the id of the datastore
    */
   public List<DatastoreInfo> getMemberDatastores(final String vcId, final String dsClusterRef) {
      // Builds one DatastoreInfo per member datastore, each tagged with the cluster's name and id.
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {
         List<DatastoreInfo> result = new ArrayList<>();
         StoragePod cluster = vcConn.createStub(StoragePod.class, dsClusterRef);
         String clusterName = cluster.getName();
         for (ManagedObjectReference child : cluster.getChildEntity()) {
            long usedCapacity = 0;
            long totalCapacity = 0;
            String maintenanceMode = null;
            try {
               Datastore datastore = vcConn.createStub(Datastore.class, child);
               Datastore.Summary summary = datastore.getSummary();
               // Capacities are converted from bytes to MiB by integer division. Example: capacity
               // 2147483648 and free space 1073741824 give total 2048 and used 1024.
               totalCapacity = (summary.getCapacity() / 1024 / 1024);
               usedCapacity = (summary.getCapacity() - summary.getFreeSpace()) / 1024 / 1024;
               maintenanceMode = summary.maintenanceMode;
            } catch (Exception e) {
               // A summary failure leaves the capacities at 0 and maintenance mode null. The name
               // lookup after the try still propagates its own errors.
               log.warn("Unable to determine datastore capacity for: {}", child, e);
            }

            ManagedEntity entity = vcConn.createStub(ManagedEntity.class, child);
            result.add(new DatastoreInfo(entity.getName(), child.getValue(), vcId, usedCapacity, totalCapacity,
                                         clusterName, dsClusterRef, maintenanceMode));
         }
         return result;
      }
   }

   /**
    * Gets a page of datastores.
    *
    * @param vcId vCenter ID
    * @param query query parameters
    * @return a page of retrieved datastores
    */
   public QueryResult<DatastoreInfo> getPagedDatastores(final String vcId, final DatastoreQuery query) {
      // Same in-memory paging as VMs, but with no token check and no network enrichment.
      final int limit = pagingUtil.limit(query.limit);
      final int offset = pagingUtil.offset(query.offset);
      Stream<DatastoreInfo> dsStream = browseDatastores(vcId).stream();
      return getDatastoreInfoQueryResult(query, limit, offset, dsStream);
   }

   /**
    * Check permissions on specified managed objects.
    *
    * @param vcId vcId
    * @param moIds managed object ids on which to verify permissions
    * @param privileges privileges to check
    * @return map of moId to list of privileges on that managed object
    */
   public Map<String, Set<String>> checkPermissions(final String vcId, List<String> moIds,
                                                    final Set<String> privileges) {
      // Makes one hasPrivilegeOnEntities call for all entities, using the current session key.
      // Each entity maps to the set of privileges granted to it. An entity with none granted gets
      // an empty set, and entities missing from the reply are absent from the map.
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {
         ManagedObjectReference[] moRefs = moIds.stream()
                                                .map(moid -> new MoRef(ManagedEntity.class, moid))
                                                .toArray(ManagedObjectReference[]::new);
         AuthorizationManager am = vcConn.getAuthorizationManager();
         AuthorizationManager.EntityPrivilege[] entityPrivileges = am.hasPrivilegeOnEntities(moRefs,
                                                                                             vcConn.getSession().key,
                                                                                             privileges.toArray(
                                                                                                   String[]::new));

         Map<String, Set<String>> permissions = new HashMap<>();
         for (final AuthorizationManager.EntityPrivilege priv : entityPrivileges) {
            permissions.put(priv.entity.getValue(), Arrays.stream(priv.privAvailability)
                                                          .filter(p -> p.isGranted)
                                                          .map(p -> p.privId)
                                                          .collect(Collectors.toSet()));
         }

         return permissions;
      }
   }

   protected List<DatastoreInfo> browseDatastores(final String vcId) {
      // Default datastore browse uses the latest VC connection for the matched endpoint.
      return browseDatastores(vcId, endpoint -> vcConnector.acquireVcConnectionLatest(endpoint));
   }

   /**
    * Mirrors browseVms: an unknown vcId, or any browse failure, returns an empty list. Lookup
    * failures from getVcEndpoints still propagate.
    */
   protected List<DatastoreInfo> browseDatastores(final String vcId,
                                                  Function<ServiceEndpoint, VcConnection> vcConnectionGenerator) {
      List<ServiceEndpoint> vcEndpoints = getVcEndpoints();
      Optional<ServiceEndpoint> vCenter = vcEndpoints.stream().filter(v -> v.getInstanceId().equals(vcId)).findFirst();
      if (!vCenter.isPresent()) {
         return Collections.emptyList();
      }
      ServiceEndpoint endpoint = vCenter.get();
      try {
         try (VcConnection connection = vcConnectionGenerator.apply(endpoint)) {
            ViewManager viewManager = connection.createStub(ViewManager.class,
                                                            connection.getContent().getViewManager());
            ManagedObjectReference rootFolder = connection.getContent().getRootFolder();
            return new DatastoreBrowserService(pcVmPageSize, vcFactory, pcUtil, viewManager,
                                               rootFolder)
                  .browse(connection.getSettings(), vcId);
         }
      } catch (Exception e) {
         log.warn("Couldn't talk to VC {} due to {}", endpoint, e);
         return Collections.emptyList();
      }
   }

   /**
    * Filters apply in turn: name substring, exact moRef ids, cluster name substring,
    * maintenance-mode substring, all case-insensitive except the ids. Sorting and offset and limit
    * slicing follow the same rules as the VM query.
    */
   private QueryResult<DatastoreInfo> getDatastoreInfoQueryResult(DatastoreQuery query, int limit, int offset,
                                                                  Stream<DatastoreInfo> dsStream) {

      if (query.name.isPresent()) {
         dsStream = dsStream.filter(ds -> StringUtils.containsIgnoreCase(ds.name, query.name.get()));
      }

      if (query.ids.isPresent()) {
         Set<String> dsIds = new HashSet<>(query.ids.orElse(Collections.emptyList()));
         dsStream = dsStream.filter(ds -> dsIds.contains(ds.moRef));
      }

      if (query.clusterName.isPresent()) {
         dsStream = dsStream.filter(ds -> StringUtils.containsIgnoreCase(ds.clusterName, query.clusterName.get()));
      }

      if (query.maintenanceMode.isPresent()) {
         // StringUtils.containsIgnoreCase returns false for a null maintenanceMode. Datastores
         // whose mode is unknown are therefore excluded whenever this filter is set.
         dsStream = dsStream.filter(ds -> StringUtils.containsIgnoreCase(ds.maintenanceMode, query.maintenanceMode.get()));
      }

      List<SortingInfo> sort = query.sort.orElse(DEFAULT_SORT);
      dsStream = dsStream.sorted(new DatastoreInfoComparator(sort));
      List<DatastoreInfo> datastoreInfos = dsStream.collect(Collectors.toList());
      List<DatastoreInfo> result;

      if (offset > datastoreInfos.size()) {
         result = Collections.emptyList();
      } else {
         int fromIndex = offset;
         int toIndex = limit + offset;
         if (toIndex > datastoreInfos.size()) {
            toIndex = datastoreInfos.size();
         }
         result = datastoreInfos.subList(fromIndex, toIndex);
      }
      return new QueryResult<>(result, datastoreInfos.size(), offset, limit);
   }

   private void validateCloudPolicy(final Optional<String> token) {
      // Validation applies only under the "onprem" profile; every other profile skips it entirely.
      if (environment.acceptsProfiles(Profiles.of("onprem"))) {
         tokenManager.validateInventoryToken(token);
      }
   }

   /**
    * HOST, VM and DATASTORE pick a datacenter's child folder and steer VcInventoryCollector.
    * MOID_LIST is used when collecting network items by explicit ids.
    */
   public enum FOLDER_TYPE {
      HOST, VM, DATASTORE, MOID_LIST
   }
}
