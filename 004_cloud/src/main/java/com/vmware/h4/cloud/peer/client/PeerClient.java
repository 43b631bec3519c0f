/*
 * A REST client for a peer site's cloud API, built on the exchange, get and post helpers it
 * inherits from CloudClient. Methods on the outer class read monitoring data and call private peer
 * endpoints, and most of them tag each request with monitoringHeaders, which names only the local
 * caller. The inner PeerApi groups inventory browsing, replication lifecycle, replicator
 * management and policy calls; these mostly use headers(), which also carries the remote session's
 * user and access token, and for two-sided calls the local access token too. The with* methods
 * return new instances that share the HTTP client, cookie store, security holder, session repo and
 * task result helper. Several calls check the negotiated apiVersion first and then either throw
 * UnsupportedOperationException or send an older request shape.
 */
package com.vmware.h4.cloud.peer.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.Catalog;
import com.vmware.h4.cloud.api.model.NetworkInfo;
import com.vmware.h4.cloud.api.model.Org;
import com.vmware.h4.cloud.api.model.OrgVdcPlacementPolicy;
import com.vmware.h4.cloud.api.model.OrgVdcSizingPolicy;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.SlaProfile;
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
import com.vmware.h4.cloud.api.model.configuration.DataEngineInfo;
import com.vmware.h4.cloud.api.model.configuration.GuestCustomizationInfo;
import com.vmware.h4.cloud.api.model.peer.ManagerEndpoint;
import com.vmware.h4.cloud.api.model.peer.PeerConnectionHealth;
import com.vmware.h4.cloud.api.model.peer.PeerRepairInfo;
import com.vmware.h4.cloud.api.model.peer.PeerReplicationInfo;
import com.vmware.h4.cloud.api.model.peer.SiteType;
import com.vmware.h4.cloud.api.model.peer.VappSettings;
import com.vmware.h4.cloud.api.model.peer.VappSettingsRequest;
import com.vmware.h4.cloud.api.model.peer.VappSettingsResponse;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationSlaProfileReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.ReplicationsSummary;
import com.vmware.h4.cloud.api.model.replication.TemplateSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.C4ReplicationInstanceDetails;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VappStorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.session.AuthRequest;
import com.vmware.h4.cloud.api.model.vcloud.VcloudEndpointConfiguration;
import com.vmware.h4.cloud.api.model.vcloud.VcloudSiteAssociationInfo;
import com.vmware.h4.cloud.api.spaf.CatalogQuery;
import com.vmware.h4.cloud.api.spaf.NetworkQuery;
import com.vmware.h4.cloud.api.spaf.OrgQuery;
import com.vmware.h4.cloud.api.spaf.OrgVdcComputePlacementPolicyQuery;
import com.vmware.h4.cloud.api.spaf.OrgVdcComputeSizingPolicyQuery;
import com.vmware.h4.cloud.api.spaf.VappQuery;
import com.vmware.h4.cloud.api.spaf.VappReplicationQuery;
import com.vmware.h4.cloud.api.spaf.VappTemplateQuery;
import com.vmware.h4.cloud.api.spaf.VirtualDataCenterQuery;
import com.vmware.h4.cloud.api.spaf.VmQuery;
import com.vmware.h4.cloud.api.spaf.VmReplicationQuery;
import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerUserDetails;
import com.vmware.h4.cloud.peer.api.BulkCredsVerificationRequest;
import com.vmware.h4.cloud.peer.api.C2CInternalAuthChallenge;
import com.vmware.h4.cloud.peer.api.PeerCookie;
import com.vmware.h4.cloud.peer.api.SessionInfo;
import com.vmware.h4.cloud.peer.api.SourceVmDetails;
import com.vmware.h4.cloud.peer.api.UndeployVmRequest;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.security.VcloudToken;
import com.vmware.h4.cloud.session.SessionHolder;
import com.vmware.h4.cloud.session.SessionRepo;
import com.vmware.h4.cloud.session.VcdSession;
import com.vmware.h4.common.peer.SiteCapabilityInfo;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.manager.api.NewReplicatorRequest;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;
import com.vmware.h4.manager.api.report.RpoViolationsQuery;
import com.vmware.h4.manager.api.report.TimePeriod;
import com.vmware.h4.manager.api.timeseries.DataPoint;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;
import com.vmware.h4.replicator.api.AdditionalManagerRequest;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstance;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.SuccessChecker;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.task.rest.client.TaskResultHelper;
import com.vmware.tnexus.client.model.DestinationGroup;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Every request goes through the inherited exchange/get/post with a relative path, and the
 * returned JSON is turned into the given class or TypeReference by the configured JsonConverter.
 */
public class PeerClient extends CloudClient {
   /**
    * An anonymous TypeReference subclass keeps the full generic type C4ApiTask<SourceVmDetails> at
    * runtime, which a plain Class object cannot do because of erasure; without it the task result
    * could not be deserialized as SourceVmDetails.
    */
   protected static final TypeReference<C4ApiTask<SourceVmDetails>>
      TASK_OF_SOURCE_VM_DETAILS = new TypeReference<C4ApiTask<SourceVmDetails>>() {};
   
   /**
    * The response type for bulkVerifyCredentials: a task whose result, once done, is the set of
    * PeerCookie values.
    */
   private static final TypeReference<C4ApiTask<Set<PeerCookie>>> TASK_OF_LIST_OF_CREDS_VERIFY_RES =
         new TypeReference<C4ApiTask<Set<PeerCookie>>>() {
         };

   /**
    * The response type for the deprecated listVappSettings, which expects a plain set in the body
    * rather than a task.
    */
   protected static final TypeReference<Set<VappSettings>> SET_OF_VAPP_SETTINGS =
         new TypeReference<Set<VappSettings>>() {};
   
   /**
    * A plain list of NetworkInfo, as opposed to the paged QUERY_OF_NETWORKS that listNetworks
    * uses.
    */
   protected static final TypeReference<List<NetworkInfo>> LIST_OF_NETWORKS =
         new TypeReference<List<NetworkInfo>>() {};

   /**
    * The response type for the three-argument listVappSettings, which expects a task wrapping a
    * VappSettingsResponse.
    */
   private static final TypeReference<C4ApiTask<VappSettingsResponse>>
      TASK_OF_VAPP_SETTINGS_RESPONSE = new TypeReference<C4ApiTask<VappSettingsResponse>>() {};

   /**
    * PeerApi is a non-static inner class, so this instance reads this client's site,
    * securityHolder, sessionRepo, apiVersion and exchange at call time. It is built in the field
    * initializer, before the constructor body runs, but none of its methods run until after
    * construction.
    */
   public final PeerApi peer = new PeerApi();
   /**
    * The name of the peer site this client talks to. It is sent as the "site" query parameter on
    * inventory and policy calls, used as the key to find the remote VcdSession, and must match
    * PeerUserDetails.peerSite in headers(PeerUserDetails, boolean).
    */
   public final String site;

   /**
    * The source of the current caller's identity: either peer user details, when the call comes in
    * on behalf of a peer, or the local token details.
    */
   protected final C4SecurityHolder securityHolder;
   /**
    * Looks up VcdSession objects by local session id and site name; headers(boolean) reads both
    * the remote session and, for two-sided calls, the local one.
    */
   protected final SessionRepo sessionRepo;
   /**
    * Only used to get the local site's name, which is the key for the local session in two-sided
    * calls.
    */
   protected final RuntimeConfig runtimeConfig;

   /**
    * The task client is built over this instance. The with* copies pass task.taskResultHelper on,
    * so every copy builds its own PeerTaskClient around the same helper.
    */
   public final PeerTaskClient task;

   /**
    * Volatile, so a value written on one thread is seen by readers on others. It starts as null,
    * and getPeerApiPublicUrl returns whatever was last written.
    */
   volatile String peerApiPublicUrl = null;

   /**
    * Delegates to the protected constructor with a null apiVersion, leaving CloudClient to decide
    * what a missing version means.
    */
   public PeerClient(URI baseURI, CloseableHttpClient httpClient, CookieStore cookieStore, 
         SuccessChecker defaultSuccessChecker, ErrorDeserializer defaultErrorDeserializer, 
         HeadersSupplier defaultHeadersSupplier, JsonConverter jsonConverter,
         C4SecurityHolder securityHolder, SessionRepo sessionRepo, RuntimeConfig runtimeConfig, 
         String site, TaskResultHelper taskResultHelper) {
      this(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer,
            defaultHeadersSupplier, jsonConverter, securityHolder, sessionRepo, runtimeConfig,
            site, null, taskResultHelper);
   }
   
   /**
    * The constructor that all with* copies use, so a copy keeps the given apiVersion.
    */
   protected PeerClient(URI baseURI, CloseableHttpClient httpClient, CookieStore cookieStore, 
         SuccessChecker defaultSuccessChecker, ErrorDeserializer defaultErrorDeserializer, 
         HeadersSupplier defaultHeadersSupplier, JsonConverter jsonConverter,
         C4SecurityHolder securityHolder, SessionRepo sessionRepo, RuntimeConfig runtimeConfig, 
         String site, String apiVersion, TaskResultHelper taskResultHelper) {
      // The base class is set up first because the HTTP settings and apiVersion belong to
      // CloudClient. The peer-specific fields come after it.
      super(
            baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer, 
            defaultHeadersSupplier, jsonConverter, apiVersion);
      this.securityHolder = securityHolder;
      this.sessionRepo = sessionRepo;
      this.runtimeConfig = runtimeConfig;
      this.site = site;
      // The task client is created last and receives this instance, so every field it could read
      // from this client has already been set.
      task = new PeerTaskClient(this, taskResultHelper);
   }

   /**
    * Returns null until some code assigns peerApiPublicUrl.
    */
   public String getPeerApiPublicUrl() {
      return peerApiPublicUrl;
   }

   /**
    * uriBuilder turns each set field of the query into a name-value pair, and the pairs become the
    * query string on /vm-replications. The response is read as one page of
    * SingleVmReplicationInfo.
    */
   public QueryResult<SingleVmReplicationInfo> listVmReplications(VmReplicationQuery query) {
      String uri = RequestHelper.buildUri("/vm-replications",
            uriBuilder.buildPairs(query)).toString();
      return exchange(
            HttpMethod.GET,
            uri,
            null,
            monitoringHeaders(),
            QUERY_OF_VM_REPLICATION_INFO);
   }

   /**
    * The replication id is put into the by-id path template with String.format. The same path with
    * DELETE and PATCH in PeerApi stops or reconfigures the replication.
    */
   public SingleVmReplicationInfo vmReplicationDetails(String vmReplicationId) {
      return exchange(
            HttpMethod.GET,
            String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_BY_ID_FMT,
                  vmReplicationId),
            null,
            monitoringHeaders(),
            SingleVmReplicationInfo.class);
   }

   /**
    * Returns the replication's instances as a list, not a paged QueryResult.
    */
   public List<ReplicationInstance> listVmReplicationInstances(String vmReplicationId) {
      return exchange(
            HttpMethod.GET,
            String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_INSTANCES_FMT,
                  vmReplicationId),
            null,
            monitoringHeaders(),
            LIST_OF_INSTANCES);
   }

   /**
    * Both ids fill the template in order, replication id first and instance id second.
    */
   public C4ReplicationInstanceDetails getVmInstanceDetails(String vmReplicationId, String instanceId) {
      return exchange(
            HttpMethod.GET,
            String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_INSTANCES_BY_ID_FMT,
                  vmReplicationId, instanceId),
            null,
            monitoringHeaders(),
            C4ReplicationInstanceDetails.class);
   }

   /**
    * A read-only lookup, tagged with the local caller only through monitoringHeaders.
    */
   public VirtualHardware getVirtualHardware(String replicationId) {
      return exchange(
            HttpMethod.GET,
            String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_VIRTUAL_HARDWARE_FMT, replicationId),
            null,
            monitoringHeaders(),
            VirtualHardware.class);
   }

   /**
    * The version check runs before any request is built, so on a peer whose apiVersion normalizes
    * below "4" the call fails locally with UnsupportedOperationException.
    */
   public Map<String, VirtualHardware> bulkVirtualHardware(Set<String> replicationIds) {
      if (!ApiVersion.isValidSince(
            "4",
            ApiVersion.normalizeVersion(apiVersion))) {
         throw new UnsupportedOperationException();
      }

      // All ids go into one comma-separated replicationIds parameter; for example {"a","b"}
      // becomes replicationIds=a,b, in the set's own iteration order. An empty set gives an empty
      // value.
      return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri(
                     "/vm-replications/bulk-virtual-hardware", "replicationIds", String.join(",", replicationIds)).toString(),
               null,
               monitoringHeaders(),
               LIST_OF_VIRTUAL_HARDWARES);
   }

   /**
    * Each filter is added only if it is present, so an absent Optional leaves its parameter out of
    * the query string rather than sending an empty one.
    */
   public ReplicationsSummary vmReplicationsSummary(Optional<String> sourceOrg,
         Optional<SiteType> sourceSiteType, Optional<SiteType> destinationSiteType) {
      List<NameValuePair> pairs = new ArrayList<>();
      sourceOrg.ifPresent(value -> pairs.add(
            RequestHelper.buildNameValuePair("sourceOrg", value)));
      // Site types are sent by their enum constant name, so renaming an SiteType constant changes
      // the value on the wire.
      sourceSiteType.map(t -> t.name()).ifPresent(value -> pairs.add(
            RequestHelper.buildNameValuePair("sourceSiteType", value)));
      destinationSiteType.map(t -> t.name()).ifPresent(value -> pairs.add(
            RequestHelper.buildNameValuePair("destinationSiteType", value)));

      // If all three filters are empty, the pair list is empty and only the bare summary path is
      // requested.
      String uri = RequestHelper.buildUri("/vm-replications/summary", pairs).toString();
      return exchange(
            HttpMethod.GET,
            uri,
            null,
            monitoringHeaders(),
            ReplicationsSummary.class);
   }

   /**
    * Asks for one traffic sample for the replication instead of a time series.
    */
   public DataPoint getRealtimeSample(String replicationId) {
      return exchange(
            HttpMethod.GET,
            String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_RT_TRAFFIC_FMT,
                  replicationId),
            null,
            monitoringHeaders(),
            DataPoint.class);
   }

   public DataPoints getReplicationTrafficSamples(String replicationId,
         Optional<Interval> interval, Optional<Long> start, Optional<Long> end) {
      // The interval is sent in two forms: as a number through Interval::toLong under
      // "resolution", and as its toString text under "interval".
      Optional<Long> resolution = interval.map(Interval::toLong);

      // Pairs are added in a fixed order: resolution, interval, start, end. With only the interval
      // present, both resolution and interval are sent, and start and end are left out.
      ArrayList<NameValuePair> pairs = new ArrayList<>();
      resolution.ifPresent(
            value -> pairs.add(RequestHelper.buildNameValuePair("resolution", value)));
      interval.ifPresent(
            value -> pairs.add(RequestHelper.buildNameValuePair("interval", value.toString())));
      // start and end are sent as given, as Long values; no range check is made here.
      start.ifPresent(value -> pairs.add(RequestHelper.buildNameValuePair("start", value)));
      end.ifPresent(value -> pairs.add(RequestHelper.buildNameValuePair("end", value)));

      return exchange(
            HttpMethod.GET,
            RequestHelper.buildUri(
                  String.format(
                        com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_TRAFFIC_FMT,
                        replicationId),
                  pairs).toString(),
            null,
            monitoringHeaders(),
            DataPoints.class);
   }

   /**
    * Builds the same query as getReplicationTrafficSamples but without the "resolution" parameter,
    * so only interval, start and end can appear.
    */
   public DataPoints getReplicationDiskUsageSamples(String replicationId,
         Optional<Interval> interval, Optional<Long> start, Optional<Long> end) {
      ArrayList<NameValuePair> pairs = new ArrayList<>();
      interval.ifPresent(
            value -> pairs.add(RequestHelper.buildNameValuePair("interval", value.toString())));
      start.ifPresent(value -> pairs.add(RequestHelper.buildNameValuePair("start", value)));
      end.ifPresent(value -> pairs.add(RequestHelper.buildNameValuePair("end", value)));

      return exchange(
            HttpMethod.GET,
            RequestHelper.buildUri(
                  String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_DISK_USAGE_FMT,
                        replicationId),
                  pairs).toString(),
            null,
            monitoringHeaders(),
            DataPoints.class);
   }

   /**
    * Returns where the replication's data comes from, as a ReplicationSource.
    */
   public ReplicationSource getVmSource(String replicationId) {
      return exchange(
            HttpMethod.GET,
            String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_SOURCE_FMT, replicationId),
            null,
            monitoringHeaders(),
            ReplicationSource.class);
   }

   /**
    * Like listVmReplications but for vApp replications; the query object's fields become
    * query-string pairs.
    */
   public QueryResult<VappReplicationInfo> outgoingVappReplications(VappReplicationQuery query) {
      List<NameValuePair> pairs = uriBuilder.buildPairs(query);
      String uri = RequestHelper.buildUri("/vapp-replications", pairs).toString();
      return exchange(
            HttpMethod.GET,
            uri,
            null,
            monitoringHeaders(),
            QUERY_OF_VAPP_REPLICATION_INFO);
   }

   public ReplicationsSummary vappReplicationsSummary(Optional<String> sourceOrg) {
      // The Optional itself is passed to RequestHelper.buildUri, so how an empty sourceOrg shows
      // up in the URI is decided there.
      String uri = RequestHelper.buildUri("/vapp-replications/summary", "sourceOrg", sourceOrg).toString();
      return exchange(
            HttpMethod.GET,
            uri,
            null,
            monitoringHeaders(),
            ReplicationsSummary.class);
   }

   /**
    * Fetches one vApp replication by id, tagged with the local caller only.
    */
   public VappReplicationInfo outgoingVappReplication(String vappReplicationId) {
      return exchange(
            HttpMethod.GET,
            String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_BY_ID_FMT, vappReplicationId),
            null,
            monitoringHeaders(),
            VappReplicationInfo.class);
   }

   /**
    * Passes null for headers, so no On-Behalf-Of header is built; the credentials travel in the
    * AuthRequest body instead.
    */
   public SessionInfo verifyCredentials(AuthRequest auth) {
      return exchange(
            HttpMethod.POST,
            "/private/credentials/verify",
            auth,
            null,
            SessionInfo.class);
   }

   /**
    * Checks many credentials in one call. The peer answers with a task, and its result is the set
    * of PeerCookie values.
    */
   public C4ApiTask<Set<PeerCookie>> bulkVerifyCredentials(BulkCredsVerificationRequest creds) {
      return exchange(
            HttpMethod.POST,
            "/private/credentials/verify/bulk",
            creds,
            null,
            TASK_OF_LIST_OF_CREDS_VERIFY_RES);
   }

   /**
    * Sent without caller headers, so it does not depend on any session or user details being
    * present.
    */
   public PeerConnectionHealth peerCheckHealth() {
      return exchange(
            HttpMethod.GET,
            "/diagnostics/peer-health",
            null,
            null,
            PeerConnectionHealth.class);
   }

   /**
    * The instance form passes this client to the static helper.
    */
   public DestinationGroup sendRouteGroup(DestinationGroup group) {
      return sendRouteGroup(this, group);
   }

   /**
    * Static, so any CloudClient, not just a PeerClient, can PUT a tunnel route group. The peer's
    * stored group is returned.
    */
   public static DestinationGroup sendRouteGroup(CloudClient client, DestinationGroup group) {
      return client.exchange(
            HttpMethod.PUT,
            "/private/tunnel-routes",
            group,
            null,
            DestinationGroup.class);
   }

   /**
    * The response body is read as Void and then dropped; only a failed exchange is reported to the
    * caller.
    */
   public void pushStateToPeer(PeerReplicationInfo peerReplicationInfo) {
      exchange(
            HttpMethod.POST,
            "/private/state-exchange",
            peerReplicationInfo,
            null,
            Void.class);
   }

   /**
    * exchange only for vapp
    */
   @Deprecated
   public Set<VappSettings> listVappSettings(Set<String> vAppIds) {
      // Sends only the vApp ids, with null template and catalog item ids, and expects a plain set
      // of settings. The overload below posts to the same path but expects a task.
      return exchange(
            HttpMethod.POST,
            "/private/list-vapp-settings",
            new VappSettingsRequest(vAppIds, null, null),
            null,
            SET_OF_VAPP_SETTINGS);
   }

   /**
    * Every id set is forwarded as given inside the VappSettingsRequest, and the peer's reply is
    * read as a task wrapping a VappSettingsResponse.
    */
   public C4ApiTask<VappSettingsResponse> listVappSettings(
         Set<String> vAppIds, Set<String> vAppTemplateIds, Set<String> catalogItemIds) {
      return exchange(
            HttpMethod.POST,
            "/private/list-vapp-settings",
            new VappSettingsRequest(vAppIds, vAppTemplateIds, catalogItemIds),
            null,
            TASK_OF_VAPP_SETTINGS_RESPONSE);
   }

   /**
    * Reads the peer's endpoint configuration, tagged with the local caller.
    */
   public VcloudEndpointConfiguration getEndpointConfig() {
      return exchange(
            HttpMethod.GET,
            "/config/vcloud-endpoints",
            null,
            monitoringHeaders(),
            VcloudEndpointConfiguration.class);
   }

   /**
    * Wraps the given endpoint in a PeerRepairInfo, PUTs it, and returns the mgmtEndpoint from the
    * PeerRepairInfo the peer sends back.
    */
   public String exchangeMgmtEndpoints(String endpoint) {
      PeerRepairInfo resp = exchange(
            HttpMethod.PUT,
            "/private/peer/endpoints",
            new PeerRepairInfo(endpoint),
            null,
            PeerRepairInfo.class);

      return resp.mgmtEndpoint;
   }

   /**
    * "?tag=%s" is joined to the format string before formatting, so vappId fills the template's
    * own placeholder and the boolean fills the last one; tag=true or tag=false ends up in the
    * query string.
    */
   public C4ApiTask<Void> tagVapp(String vappId, boolean tag) {
      return exchange(
            HttpMethod.POST,
            String.format(Const.PRIVATE_TAG_VAPP_FMT + "?tag=%s", vappId, tag),
            null,
            null,
            TASK_OF_VOID);
   }

   /**
    * Builds its query the same way as tagVapp: vmId fills the template and the boolean becomes
    * tag=true or tag=false.
    */
   public C4ApiTask<Void> tagVm(String vmId, boolean tag) {
      return exchange(
            HttpMethod.POST,
            String.format(Const.PRIVATE_TAG_VM_FMT + "?tag=%s", vmId, tag),
            null,
            null,
            TASK_OF_VOID);
   }

   /**
    * Uses the inherited get helper instead of exchange, with the same monitoring headers.
    */
   public DataEngineInfo getEngineInfo() {
      return get("/config/data-engine",
            monitoringHeaders(),
            DataEngineInfo.class);
   }

   public QueryResult<TimePeriod> vmReplicationRpoViolations(String replicationId,
         RpoViolationsQuery query) {
      // pathToFmt turns the {replicationId} path into a format string, String.format fills in the
      // id, and the query's pairs are then appended.
      String uri = RequestHelper
            .buildUri(
                  String.format(
                        RequestHelper.pathToFmt("/vm-replications/{replicationId}/rpo-violations"),
                        replicationId),
                  uriBuilder.buildPairs(query))
            .toString();
      return exchange(
            HttpMethod.GET,
            uri,
            null,
            monitoringHeaders(),
            QUERY_OF_TIME_PERIOD);
   }

   /**
    * The site parameter hides the field of the same name, so the caller's site, not this client's
    * peer site, goes into the path.
    */
   public SiteCapabilityInfo getCapabilities(String site) {
      return exchange(
            HttpMethod.GET,
            String.format(com.vmware.h4.cloud.client.Const.SITES_BY_ID_CAPABILITIES_FMT, site),
            null,
            monitoringHeaders(),
            SiteCapabilityInfo.class);
   }

   /**
    * Reads the peer's source guest-customization setting as a GuestCustomizationInfo.
    */
   public GuestCustomizationInfo isSrcGuestCustSuppressed() {
      return get(
            "/config/source-gc-suppressed",
            monitoringHeaders(),
            GuestCustomizationInfo.class);
   }

   /**
    * The org travels as a query parameter on a POST that has no body.
    */
   public C2CInternalAuthChallenge beginAuthChallenge(String org) {
      return post(
            RequestHelper.buildUri(
                  "/private/c2c-challenges",
                  "org",
                  org)
            .toString(),
            null,
            C2CInternalAuthChallenge.class);
   }

   /**
    * Looks up an existing challenge by its token, which is sent as the "token" query parameter.
    */
   public C2CInternalAuthChallenge getAuthChallenge(String token) {
      return get(
            RequestHelper.buildUri(
                  "/private/c2c-challenges",
                  "token",
                  token)
            .toString(),
            null,
            C2CInternalAuthChallenge.class);
   }

   /**
    * Builds headers for reads that need only the caller's identity. It prefers peer user details
    * when present, and otherwise falls back to the local token.
    */
   public Map<String, List<String>> monitoringHeaders() {
      Optional<PeerUserDetails> peerUserDetails = securityHolder.getOptionalPeerUserDetails();
      String localUser;

      if (peerUserDetails.isPresent()) {
         localUser = peerUserDetails.get().user + "@" + peerUserDetails.get().org;

      } else {
         VcloudToken.VcloudDetails token = securityHolder.getUserDetails();

         localUser = token.user + "@" + token.org;
      }

      // The On-Behalf-Of header goes into the map the supplier returns and replaces any value
      // already stored under that key.
      Map<String, List<String>> headers = defaultHeadersSupplier.get();
      // Uses the same four-field, space-separated layout as PeerApi.headers, with the last three
      // fields as the literal text "null"; for example "user1@org1 null null null". No session
      // lookup is needed.
      headers.put(
            "On-Behalf-Of",
            Arrays.asList(new String[] {
                  localUser + " " + "null" + " " + "null" + " " + "null"
            }));

      return headers;
   }

   /**
    * Every with* method returns a new PeerClient and leaves this one as it was. peerApiPublicUrl
    * is not copied, so the copy starts with null.
    */
   @Override
   public PeerClient withApiVersion(String apiVersion) {
      return new PeerClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
            defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, securityHolder,
            sessionRepo, runtimeConfig, site, apiVersion, task.taskResultHelper);
   }

   /**
    * The new supplier is used by both monitoringHeaders and PeerApi.headers in the copy.
    */
   @Override
   public PeerClient withHeadersSupplier(HeadersSupplier supplier) {
      return new PeerClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
            defaultErrorDeserializer, supplier, jsonConverter, securityHolder,
            sessionRepo, runtimeConfig, site, apiVersion, task.taskResultHelper);
   }

   /**
    * Changes only how bodies are serialized and responses deserialized in the copy.
    */
   @Override
   public PeerClient withJsonConverter(JsonConverter jsonConverter) {
      return new PeerClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
            defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, securityHolder,
            sessionRepo, runtimeConfig, site, apiVersion, task.taskResultHelper);
   }

   /**
    * Changes only how error responses are turned into exceptions in the copy.
    */
   @Override
   public PeerClient withErrorDeserializer(ErrorDeserializer errorDeserializer) {
      return new PeerClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
            errorDeserializer, defaultHeadersSupplier, jsonConverter, securityHolder, sessionRepo,
            runtimeConfig, site, apiVersion, task.taskResultHelper);
   }

   /**
    * Calls made on behalf of a user, mostly with headers(), which carries both the local and the
    * remote identity. Calls on manager, replicator and site endpoints pass null headers instead.
    */
   public class PeerApi {
      /**
       * The vdcId fills the networks path template, and the query's fields become query-string
       * pairs; the result is a paged QueryResult.
       */
      public QueryResult<NetworkInfo> listNetworks(String vdcId, NetworkQuery query) {
         return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri(
                     String.format(com.vmware.h4.cloud.client.Const.INVENTORY_NETWORKS_FMT, vdcId),
                     uriBuilder.buildPairs(query)).toString(),
               null,
               headers(),
               QUERY_OF_NETWORKS);
      }

      /**
       * Pages through the peer's vApps matching the query, sent with full On-Behalf-Of headers.
       */
      public QueryResult<VApp> listVapps(VappQuery query) {
         return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri("/inventory/vapps", uriBuilder.buildPairs(query)).toString(),
               null,
               headers(),
               QUERY_OF_VAPP);
      }

      /**
       * Pages through the peer's VMs matching the query, sent with full On-Behalf-Of headers.
       */
      public QueryResult<VirtualMachine> listVms(VmQuery query) {
         return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri("/inventory/vms", uriBuilder.buildPairs(query)).toString(),
               null,
               headers(),
               QUERY_OF_VM);
      }

      /**
       * Pages through the peer's vApp templates matching the query.
       */
      public QueryResult<VAppTemplate> listVAppTemplates(VappTemplateQuery query) {
         return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri("/inventory/vapp-templates", uriBuilder.buildPairs(query)).toString(),
               null,
               headers(),
               QUERY_OF_VAPP_TEMPLATE);
      }

      /**
       * Pages through the peer's orgs matching the query.
       */
      public QueryResult<Org> listOrgs(OrgQuery query) {
         return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri("/inventory/orgs", uriBuilder.buildPairs(query)).toString(),
               null,
               headers(),
               QUERY_OF_ORGS);
      }

      /**
       * The org name goes into the path, and this client's peer site is added as the "site" query
       * parameter.
       */
      public Org getOrg(String org) {
         return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri(
                     String.format(com.vmware.h4.cloud.client.Const.INVENTORY_ORG_BY_NAME_FMT, org),
                     "site",
                     site)
               .toString(),
               null,
               headers(),
               Org.class);
      }

      /**
       * A UUID formatted with %s gives its standard hyphenated string form in the path.
       */
      public VAppDetails vappDetails(UUID vappId) {
         return exchange(
               HttpMethod.GET,
               String.format(com.vmware.h4.cloud.client.Const.INVENTORY_VAPP_FMT, vappId),
               null,
               headers(),
               VAppDetails.class);
      }

      /**
       * The single-argument form sends one-sided headers and no site parameter; the two-argument
       * overload near the end does both differently.
       */
      public VirtualMachineDetails vmDetails(UUID vmId) {
         return exchange(
               HttpMethod.GET,
               String.format(com.vmware.h4.cloud.client.Const.INVENTORY_VM_FMT, vmId),
               null,
               headers(),
               VirtualMachineDetails.class);
      }

      /**
       * Looks up the template by UUID in the inventory path and returns its details.
       */
      public VAppTemplateDetails vappTemplateDetails(UUID vappTemplateId) {
         return exchange(
               HttpMethod.GET,
               String.format(com.vmware.h4.cloud.client.Const.INVENTORY_VAPP_TEMPLATE_FMT, vappTemplateId),
               null,
               headers(),
               VAppTemplateDetails.class);

      }

      /**
       * Pages through the peer's virtual data centers matching the query.
       */
      public QueryResult<VirtualDC> browseVdcs(VirtualDataCenterQuery query) {
         return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri("/inventory/vdcs", uriBuilder.buildPairs(query)).toString(),
               null,
               headers(),
               QUERY_OF_VIRTUAL_DATACENTER);
      }

      /**
       * The vdc UUID fills the placement-policy path, and the query's fields add paging and filter
       * parameters.
       */
      public QueryResult<OrgVdcPlacementPolicy> browseOrgVdcComputePlacementPolicies(
            UUID vdcId, OrgVdcComputePlacementPolicyQuery query) {
         return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri(
                     String.format(com.vmware.h4.cloud.client.Const.INVENTORY_PLACEMENT_POLICIES_FMT, vdcId),
                     uriBuilder.buildPairs(query))
               .toString(),
               null,
               headers(),
               QUERY_OF_OVDC_PLACEMENT_POLICIES);
      }

      /**
       * Builds its request the same way as browseOrgVdcComputePlacementPolicies, against the
       * sizing-policy path.
       */
      public QueryResult<OrgVdcSizingPolicy> browseOrgVdcComputeSizingPolicies(
            UUID vdcId, OrgVdcComputeSizingPolicyQuery query) {
         return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri(
                     String.format(com.vmware.h4.cloud.client.Const.INVENTORY_SIZING_POLICIES_FMT, vdcId),
                     uriBuilder.buildPairs(query)).toString(),
               null,
               headers(),
               QUERY_OF_OVDC_SIZING_POLICIES);
      }

      /**
       * Takes no filter; the only query parameter is this client's peer site, and a plain list
       * comes back.
       */
      public List<VirtualDCBase> browseProviderVdcs() {
         return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri(
                     "/inventory/provider-vdcs",
                     "site",
                     site)
               .toString(),
               null,
               headers(),
               LIST_OF_PROVIDER_VIRTUAL_DATACENTER);
      }

      /**
       * Pages through the peer's catalogs matching the query.
       */
      public QueryResult<Catalog> browseCatalogs(CatalogQuery query) {
         return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri("/inventory/catalogs", uriBuilder.buildPairs(query)).toString(),
               null,
               headers(),
               QUERY_OF_CATALOG);
      }

      /**
       * The vdc id fills the path, and the "site" parameter pins the lookup to this client's peer
       * site.
       */
      public List<StorageProfile> browseStorageProfiles(String vdcId) {
         return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri(
                     String.format(com.vmware.h4.cloud.client.Const.INVENTORY_STORAGE_PROFILES_FMT, vdcId),
                     "site",
                     site)
               .toString(),
               null,
               headers(),
               LIST_OF_STORAGE_PROFILE);
      }

      /**
       * Returns one storage profile's details, scoped by the "site" parameter.
       */
      public StorageProfileDetails storageProfileDetails(String storageProfileId) {
         return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri(
                     String.format(com.vmware.h4.cloud.client.Const.INVENTORY_STORAGE_PROFILE_DETAILS_FMT,
                           storageProfileId),
                     "site",
                     site)
               .toString(),
               null,
               headers(),
               StorageProfileDetails.class);
      }

      /**
       * A POST with no body that returns a task. The VM's details arrive as the task's result once
       * it finishes.
       */
      public C4ApiTask<SourceVmDetails> sourceVmDetails(String vcdVmId) {
         return exchange(
               HttpMethod.POST,
               String.format(Const.PRIVATE_SOURCE_VM_DETAILS_FMT, vcdVmId),
               null,
               headers(),
               TASK_OF_SOURCE_VM_DETAILS);
      }

      /**
       * The powerOffVms flag is appended after the id placeholder, as in tagVapp.
       */
      public C4ApiTask<Void> undeployVapp(String vappId, boolean powerOffVms) {
         return exchange(
               HttpMethod.POST,
               String.format(Const.PRIVATE_UNDEPLOY_VAPP_FMT + "?powerOffVms=%s", vappId, powerOffVms),
               null,
               headers(),
               TASK_OF_VOID);
      }

      /**
       * If the peer refuses the single-VM undeploy with PermissionDeniedException, the whole vApp
       * is undeployed with the same power-off flag. Any other exception reaches the caller
       * unchanged.
       */
      public C4ApiTask<Void> undeployVm(String vappId, String vmId, boolean powerOff) {
         try {
            return exchange(
                  HttpMethod.POST,
                  "/private/vm/undeploy",
                  new UndeployVmRequest(vappId, vmId, powerOff),
                  headers(),
                  TASK_OF_VOID);
         } catch (PermissionDeniedException pde) {
            // fallback to vapp undeploy
            return undeployVapp(vappId, powerOff);
         }
      }

      /**
       * headers(true) makes this a two-sided call, so the local access token is sent as well as
       * the remote one.
       */
      public C4ApiTask<SingleVmReplicationInfo> startVmReplication(PeerCloudReplicationSettings settings) {
         // re-wrap the returned task so that it carries this peer's site
         return new C4ApiTask<>( exchange(
               HttpMethod.POST,
               "/private/outgoing-replications/vms",
               settings,
               headers(true),
               TASK_OF_REPLICATION_INFO),
             site);
      }

      /**
       * DELETE on the same by-id path that GET reads and PATCH reconfigures; only the HTTP method
       * picks the action.
       */
      public C4ApiTask<Void> stopVmReplication(String replicationId) {
         return exchange(
               HttpMethod.DELETE,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_BY_ID_FMT,
                     replicationId),
               null,
               headers(),
               TASK_OF_VOID);
      }

      /**
       * Returns a task whose result is the replication's info after the pause.
       */
      public C4ApiTask<SingleVmReplicationInfo> pauseVmReplication(String replicationId) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_PAUSE_FMT,
                     replicationId),
               null,
               headers(),
               TASK_OF_REPLICATION_INFO);
      }

      /**
       * Resumes the paused replication; the task's result is the updated info.
       */
      public C4ApiTask<SingleVmReplicationInfo> resumeVmReplication(String replicationId) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_RESUME_FMT,
                     replicationId),
               null,
               headers(),
               TASK_OF_REPLICATION_INFO);
      }

      /**
       * Returns the instance details directly, not as a task.
       */
      public C4ReplicationInstanceDetails pinInstance(String vmReplicationId,
            String instanceId) {
         return exchange(
               HttpMethod.POST,
               String.format(
                     com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_INSTANCE_PIN_FMT,
                     vmReplicationId, instanceId),
               null,
               headers(),
               C4ReplicationInstanceDetails.class);
      }

      /**
       * Sent the same way as pinInstance, to the unpin path.
       */
      public C4ReplicationInstanceDetails unpinInstance(String vmReplicationId,
            String instanceId) {
         return exchange(
               HttpMethod.POST,
               String.format(
                     com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_INSTANCE_UNPIN_FMT,
                     vmReplicationId, instanceId),
               null,
               headers(),
               C4ReplicationInstanceDetails.class);
      }

      /**
       * Unlike pin and unpin, pruning returns a task with no result.
       */
      public C4ApiTask<Void> pruneInstance(String vmReplicationId,
            String instanceId) {
         return exchange(
               HttpMethod.POST,
               String.format(
                     com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_INSTANCE_PRUNE_FMT,
                     vmReplicationId, instanceId),
               null,
               headers(),
               TASK_OF_VOID);
      }

      /**
       * A bodyless POST that starts a sync; the task's result is the replication info.
       */
      public C4ApiTask<SingleVmReplicationInfo> syncVmReplication(String replicationId) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_SYNC_FMT,
                     replicationId),
               null,
               headers(),
               TASK_OF_REPLICATION_INFO);
      }

      /**
       * The failover settings go in the body; the call is one-sided, with no local access token.
       */
      public C4ApiTask<SingleVmReplicationInfo> failoverVm(String replicationId, VmFailoverSettings settings) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_FAILOVER_FMT,
                     replicationId),
               settings,
               headers(),
               TASK_OF_REPLICATION_INFO);
      }

      /**
       * Planned migration is two-sided (headers(true)), unlike failoverVm, so the local access
       * token is sent too.
       */
      public C4ApiTask<SingleVmReplicationInfo> vmPlannedMigration(String replicationId,
            VmPlannedMigrationSettings settings) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_MIGRATE_FMT,
                     replicationId),
               settings,
               headers(true),
               TASK_OF_REPLICATION_INFO);
      }

      /**
       * POST to the failover-test path starts a test; cleanupVmFailoverTest sends DELETE to the
       * same path.
       */
      public C4ApiTask<SingleVmReplicationInfo> vmFailoverTest(String replicationId,
            VmFailoverTestSettings settings) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_FAILOVER_TEST_FMT,
                     replicationId),
               settings,
               headers(),
               TASK_OF_REPLICATION_INFO);
      }

      /**
       * DELETE on the failover-test path removes the test; no body is sent.
       */
      public C4ApiTask<SingleVmReplicationInfo> cleanupVmFailoverTest(String replicationId) {
         return exchange(
               HttpMethod.DELETE,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_FAILOVER_TEST_FMT,
                     replicationId),
               null,
               headers(),
               TASK_OF_REPLICATION_INFO);
      }

      /**
       * PATCH on the by-id path sends the new settings; the result is a task, not the info itself.
       */
      public C4ApiTask<SingleVmReplicationInfo> reconfigureVmReplication(String replicationId,
            C4ReplicationReconfigureSettings settings) {
         return exchange(
               HttpMethod.PATCH,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_BY_ID_FMT,
                     replicationId),
               settings,
               headers(),
               TASK_OF_REPLICATION_INFO);
      }

      /**
       * Reconfigure Vm replication sla profile
       */
      public C4ApiTask<List<SingleVmReplicationInfo>> vmReconfigureSlaProfile(C4ReplicationSlaProfileReconfigureSettings settings) {
         // One request can change many replications, so the task's result is a list of infos.
         return exchange(
               HttpMethod.PATCH,
               "/vm-replications/sla-profile",
               settings,
               headers(),
               TASK_OF_REPLICATIONS_INFO);
      }

      /**
       * The list of excluded disk numbers is sent as the whole JSON body, not wrapped in an
       * object.
       */
      public C4ApiTask<SingleVmReplicationInfo> reconfigureVmDisks(String replicationId,
            List<Integer> excludedDisks) {
         return exchange(
               HttpMethod.PATCH,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_DISKS_FMT,
                     replicationId),
               excludedDisks,
               headers(),
               TASK_OF_REPLICATION_INFO);
      }

      /**
       * Ownership change returns the updated info directly, not a task.
       */
      public SingleVmReplicationInfo vmChown(String replicationId, ChownSettings settings) {
         return exchange(
               HttpMethod.PATCH,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_CHOWN_BY_ID_FMT,
                     replicationId),
               settings,
               headers(),
               SingleVmReplicationInfo.class);
      }

      /**
       * POSTs the storage profile settings for one VM replication.
       */
      public C4ApiTask<SingleVmReplicationInfo> vmStorageProfile(String replicationId,
            StorageProfileSettings settings) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_SP_BY_ID_FMT,
                     replicationId),
               settings,
               headers(),
               TASK_OF_REPLICATION_INFO);
      }

      /**
       * Reversal is two-sided, so headers(true) adds the local access token.
       */
      public C4ApiTask<SingleVmReplicationInfo> reverseVmReplication(String replicationId) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_REVERSE_FMT,
                     replicationId),
               null,
               headers(true),
               TASK_OF_REPLICATION_INFO);
      }

      public C4ApiTask<VmReplicationNetworkSettings> replaceVmNetworkSettings(
            String replicationId, VmReplicationNetworkSettings networkSettings) {
         // Both sides are normalized before comparing. On a peer below 4.1 the call fails locally,
         // before any request is sent.
         if (!ApiVersion.isValidSince(
               ApiVersion.normalizeVersion("4.1"),
               ApiVersion.normalizeVersion(apiVersion))) {
            throw new UnsupportedOperationException();
         }

         return exchange(
               HttpMethod.PUT,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_NETWORK_SETTINGS_FMT,
                     replicationId),
               networkSettings,
               headers(),
               TASK_OF_VM_REPLICATION_NETWORK_SETTINGS);
      }

      /**
       * A two-sided bodyless POST for the VM replication; the task's result is its info.
       */
      public C4ApiTask<SingleVmReplicationInfo> configureRtVm(String vmReplicationId) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_RT_VM_BY_ID_FMT,
                     vmReplicationId),
               null,
               headers(true),
               TASK_OF_REPLICATION_INFO);
      }

      /**
       * The vApp form of configureRtVm, also two-sided.
       */
      public C4ApiTask<VappReplicationInfo> configureRtVapp(String replicationId) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_RT_VAPP_BY_ID_FMT,
                     replicationId),
               null,
               headers(true),
               TASK_OF_VAPP_REPLICATION_INFO);
      }

      /**
       * PUT replaces the guest customization settings as a whole and returns the stored settings
       * directly.
       */
      public VmReplicationGuestCustomizationSettings replaceVmGuestCustomizationSettings(
            String replicationId,
            VmReplicationGuestCustomizationSettings guestCustomizationSettings) {

         return exchange(
               HttpMethod.PUT,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_GUEST_CUSTOMIZATION_FMT,
                     replicationId),
               guestCustomizationSettings,
               headers(),
               VmReplicationGuestCustomizationSettings.class);
      }

      /**
       * Needs API version 4 or later; otherwise it throws before any request.
       */
      public Map<UUID, Integer> getNumberOfOngoingReplications(Set<UUID> destinationOrgVdcIds) {
         if (!ApiVersion.isValidSince(
               ApiVersion.normalizeVersion("4"),
               ApiVersion.normalizeVersion(apiVersion))) {
            throw new UnsupportedOperationException();
         }

         // The vdc UUIDs are joined into one destinationOrgVdcIds parameter; for two ids A and B
         // this gives destinationOrgVdcIds=A,B in the set's iteration order.
         List<NameValuePair> pairs = new ArrayList<>();
         pairs.add(RequestHelper.buildNameValuePair(
               "destinationOrgVdcIds",
               destinationOrgVdcIds.stream()
                     .map(UUID::toString)
                     .collect(Collectors.joining(","))));

         // The reply maps each vdc UUID to a count of replications.
         return exchange(
               HttpMethod.GET,
               RequestHelper.buildUri("/vm-replications/count-by-destination-vdc", pairs).toString(),
               null,
               headers(),
               MAP_OF_UUID_TO_INT);
      }

      /**
       * Posts to /vapp-replications with two-sided headers, and returns the task as received
       * without the site re-wrapping used by startVmReplication.
       */
      public C4ApiTask<VappReplicationInfo> startVappReplication(CloudReplicationSettings settings) {
         return exchange(
               HttpMethod.POST,
               "/vapp-replications",
               settings,
               headers(true),
               TASK_OF_VAPP_REPLICATION_INFO);
      }

      /**
       * DELETE on the vApp by-id path stops the replication; the task has no result.
       */
      public C4ApiTask<Void> stopVappReplication(String replicationId) {
         return exchange(
               HttpMethod.DELETE,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_BY_ID_FMT,
                     replicationId),
               null,
               headers(),
               TASK_OF_VOID);
      }

      /**
       * Returns a task whose result is the vApp replication's info after the pause.
       */
      public C4ApiTask<VappReplicationInfo> pauseVappReplication(String replicationId) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_PAUSE_FMT,
                     replicationId),
               null,
               headers(),
               TASK_OF_VAPP_REPLICATION_INFO);
      }

      /**
       * Resumes the paused vApp replication; the task's result is the updated info.
       */
      public C4ApiTask<VappReplicationInfo> resumeVappReplication(String replicationId) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_RESUME_FMT,
                     replicationId),
               null,
               headers(),
               TASK_OF_VAPP_REPLICATION_INFO);
      }

      /**
       * A bodyless POST that starts a vApp sync.
       */
      public C4ApiTask<VappReplicationInfo> syncVappReplication(String replicationId) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_SYNC_FMT,
                     replicationId),
               null,
               headers(),
               TASK_OF_VAPP_REPLICATION_INFO);
      }

      /**
       * The vApp failover settings go in the body; one-sided headers.
       */
      public C4ApiTask<VappReplicationInfo> failoverVapp(String replicationId, VappFailoverSettings settings) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_FAILOVER_FMT,
                     replicationId),
               settings,
               headers(),
               TASK_OF_VAPP_REPLICATION_INFO);
      }

      public C4ApiTask<VappReplicationInfo> vappPlannedMigration(String replicationId,
            VappReplicationPlannedMigrationSettings settings) {
         // Two-sided, as for the VM planned migration.
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_MIGRATE_FMT,
                     replicationId),
               settings,
               headers(true),
               TASK_OF_VAPP_REPLICATION_INFO);
      }

      public C4ApiTask<VappReplicationInfo> vappFailoverTest(String replicationId,
            VappFailoverTestSettings settings) {
         // Starts a vApp failover test; cleanupVappFailoverTest sends DELETE to the same path.
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_FAILOVER_TEST_FMT,
                     replicationId),
               settings,
               headers(),
               TASK_OF_VAPP_REPLICATION_INFO);
      }

      /**
       * DELETE on the vApp failover-test path removes the test.
       */
      public C4ApiTask<VappReplicationInfo> cleanupVappFailoverTest(String replicationId) {
         return exchange(
               HttpMethod.DELETE,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_FAILOVER_TEST_FMT,
                     replicationId),
               null,
               headers(),
               TASK_OF_VAPP_REPLICATION_INFO);
      }

      public C4ApiTask<VappReplicationInfo> reconfigureVappReplication(String replicationId,
            C4ReplicationReconfigureSettings settings) {
         // PATCH with the shared reconfigure settings type used for VM replications too.
         return exchange(
               HttpMethod.PATCH,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_BY_ID_FMT,
                     replicationId),
               settings,
               headers(),
               TASK_OF_VAPP_REPLICATION_INFO);
      }

      public C4ApiTask<List<VappReplicationInfo>> vAppReconfigureSlaProfile(C4ReplicationSlaProfileReconfigureSettings settings) {
         // One request can change many vApp replications, so the task's result is a list.
         return exchange(
               HttpMethod.PATCH,
               "/vapp-replications/sla-profile",
               settings,
               headers(),
               TASK_OF_VAPP_REPLICATIONS_INFO);
      }

      /**
       * @param vmExcludedDisks -
       *         A mapping from the id of the vm to a list of the disks which should
       *         be excluded from replication.
       */
      public C4ApiTask<VappReplicationInfo> reconfigureDisksVappReplication(String replicationId,
            Map<String, List<Integer>> vmExcludedDisks) {

         // The VM-id-to-disk-list map is sent as the JSON body as it stands.
         return exchange(
               HttpMethod.PATCH,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_DISKS_FMT,
                     replicationId),
               vmExcludedDisks,
               headers(),
               TASK_OF_VAPP_REPLICATION_INFO);
      }

      /**
       * Changes the vApp replication's owner and returns its info directly.
       */
      public VappReplicationInfo vappChown(String replicationId, ChownSettings settings) {
         return exchange(
               HttpMethod.PATCH,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_CHOWN_BY_ID_FMT,
                     replicationId),
               settings,
               headers(),
               VappReplicationInfo.class);
      }

      public C4ApiTask<VappReplicationInfo> vappStorageProfile(String replicationId,
            VappStorageProfileSettings settings) {
         // From API 4.7 the whole per-VM map is sent; older peers take a single
         // StorageProfileSettings instead.
         if (ApiVersion.isValidSince("4.7", apiVersion)) {
            return exchange(
                  HttpMethod.POST,
                  String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_SP_BY_ID_FMT,
                        replicationId),
                  settings,
                  headers(),
                  TASK_OF_VAPP_REPLICATION_INFO);
         }

         // The default, with both fields null, is sent when settings or its map is null or empty.
         StorageProfileSettings spSettings = new StorageProfileSettings(null, null);
         if (settings != null
               && settings.storageProfileSettings != null
               && !settings.storageProfileSettings.isEmpty()) {
            // Only the first value from the map's iteration is kept, so with several VM entries
            // the map's iteration order decides which entry is sent.
            spSettings = settings.storageProfileSettings.values().iterator().next();
         }

         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_SP_BY_ID_FMT, replicationId),
               spSettings,
               headers(),
               TASK_OF_VAPP_REPLICATION_INFO);
      }

      /**
       * Reversal of a vApp replication, sent two-sided.
       */
      public C4ApiTask<VappReplicationInfo> reverseVappReplication(String replicationId) {
         return exchange(
               HttpMethod.POST,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_REVERSE_FMT,
                     replicationId),
               null,
               headers(true),
               TASK_OF_VAPP_REPLICATION_INFO);
      }

      public C4ApiTask<VAppReplicationNetworkSettings> replaceVappNetworkSettings(
            String vappReplicationId, VAppReplicationNetworkSettings networkSettings) {
         // Both sides are normalized; below 4.1 the call throws without contacting the peer.
         if (!ApiVersion.isValidSince(
               ApiVersion.normalizeVersion("4.1"),
               ApiVersion.normalizeVersion(apiVersion))) {
            throw new UnsupportedOperationException();
         }
         return exchange(
               HttpMethod.PUT,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_NETWORK_SETTINGS_FMT,
                     vappReplicationId),
               networkSettings,
               headers(),
               TASK_OF_VAPP_REPLICATION_NETWORK_SETTINGS);
      }

      /**
       * PUT replaces the vApp's guest customization settings and returns them as the peer stored
       * them.
       */
      public VappReplicationGuestCustomizationSettings replaceVappGuestCustomizationSettings(
            String vappReplicationId,
            VappReplicationGuestCustomizationSettings guestCustomizationSettings) {

         return exchange(
               HttpMethod.PUT,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_GUEST_CUSTOMIZATION_FMT,
                     vappReplicationId),
               guestCustomizationSettings,
               headers(),
               VappReplicationGuestCustomizationSettings.class);
      }

      public VmReplicationNetworkSettings getVmNetworkSettings(String replicationId) {
         // From API 4.6 this read uses monitoringHeaders, which needs no remote session lookup.
         // Older peers get the full headers().
         Map<String, List<String>> headers = ApiVersion.isValidSince("4.6", apiVersion)
               ? monitoringHeaders()
               : headers();
         return exchange(
               HttpMethod.GET,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_NETWORK_SETTINGS_FMT,
                     replicationId),
               null,
               headers,
               VmReplicationNetworkSettings.class);
      }

      public VAppReplicationNetworkSettings getVappNetworkSettings(String vappReplicationId) {
         // The same version switch as getVmNetworkSettings, applied to the vApp path.
         Map<String, List<String>> headers = ApiVersion.isValidSince("4.6", apiVersion)
               ? monitoringHeaders()
               : headers();

         return exchange(
               HttpMethod.GET,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_NETWORK_SETTINGS_FMT,
                     vappReplicationId),
               null,
               headers,
               VAppReplicationNetworkSettings.class);
      }

      public VmReplicationGuestCustomizationSettings getEffectiveVmGuestCustomizationSettings(
            String replicationId) {

         // The same 4.6 switch between monitoring and full headers.
         Map<String, List<String>> headers = ApiVersion.isValidSince("4.6", apiVersion)
               ? monitoringHeaders()
               : headers();

         return exchange(
               HttpMethod.GET,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VMS_GUEST_CUSTOMIZATION_FMT,
                     replicationId),
               null,
               headers,
               VmReplicationGuestCustomizationSettings.class);
      }

      public VappReplicationGuestCustomizationSettings getEffectiveVappGuestCustomizationSettings(
            String vappReplicationId) {

         // The same 4.6 switch between monitoring and full headers, applied to the vApp path.
         Map<String, List<String>> headers = ApiVersion.isValidSince("4.6", apiVersion)
               ? monitoringHeaders()
               : headers();

         return exchange(
               HttpMethod.GET,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_GUEST_CUSTOMIZATION_FMT,
                     vappReplicationId),
               null,
               headers,
               VappReplicationGuestCustomizationSettings.class);
      }

      /**
       * Reads the template settings of a vApp replication with one-sided headers.
       */
      public TemplateSettings getTemplateSettings(String vAppReplicationId) {
         return exchange(
               HttpMethod.GET,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_TEMPLATE_SETTINGS_FMT,
                     vAppReplicationId),
               null,
               headers(),
               TemplateSettings.class);
      }

      /**
       * PUT replaces the template settings and returns the stored copy.
       */
      public TemplateSettings replaceTemplateSettings(
            String vAppReplicationId, TemplateSettings templateSettings) {
         return exchange(
               HttpMethod.PUT,
               String.format(com.vmware.h4.cloud.client.Const.REPLICATIONS_VAPPS_TEMPLATE_SETTINGS_FMT,
                     vAppReplicationId),
               templateSettings,
               headers(),
               TemplateSettings.class);
      }

      public ManagerEndpoint managerEndpoint() {
         // Sent with null headers, so it works without a user session.
         return exchange(
               HttpMethod.GET,
               "/private/manager/endpoint",
               null,
               null,
               ManagerEndpoint.class);
      }

      public VcloudSiteAssociationInfo vcdSiteAssociationInfo() {
         // Also sent with null headers, not tied to any user.
         return exchange(
               HttpMethod.GET,
               "/config/vcloud-site-association",
               null,
               null,
               VcloudSiteAssociationInfo.class);
      }

      public ReplicatorInfo newReplicator(NewReplicatorRequest newReplicatorRequest) {
         // Registers a replicator through the manager endpoint and returns its info; no caller
         // headers.
         return exchange(
               HttpMethod.POST,
               "/private/manager/replicators",
               newReplicatorRequest,
               null,
               ReplicatorInfo.class);
      }

      public ReplicatorInfo resetReplicatorCookie(UUID replicatorId) {
         // pathToFmt turns the templated path into a format, and the UUID fills it; POST on this
         // path resets the cookie, while DELETE removes the replicator.
         String url = String.format(RequestHelper.pathToFmt(Const.PRIVATE_MANAGER_REPLICATORS_BY_ID_FMT), replicatorId);
         return exchange(HttpMethod.POST, url, null, null, ReplicatorInfo.class);
      }

      public void removeReplicatorByCookie(String pairingCookie) {
         // The cookie is sent as the only query parameter on DELETE against the replicator
         // collection.
         List<NameValuePair> pairs = Collections.singletonList(RequestHelper.buildNameValuePair("pairingCookie", pairingCookie));
         exchange(HttpMethod.DELETE, RequestHelper.buildUri("/private/manager/replicators", pairs).toString(), null, null, Void.class);
      }

      public void removeReplicator(UUID replicatorId) {
         // The same path as resetReplicatorCookie, told apart only by the HTTP method.
         String url = String.format(RequestHelper.pathToFmt(Const.PRIVATE_MANAGER_REPLICATORS_BY_ID_FMT), replicatorId);
         exchange(HttpMethod.DELETE, url, null, null, Void.class);
      }

      public void additionalManagerForReplicator(UUID id, AdditionalManagerRequest additionalManagerRequest) {
         // The replicator id fills the path; the request body describes the added manager.
         exchange(
               HttpMethod.POST,
               String.format(Const.PRIVATE_ADDITIONAL_MANAGER_FOR_REPLICATOR_FMT, id),
               additionalManagerRequest,
               null,
               Void.class);
      }

      public void removeManagerForReplicator(UUID replicatorId, UUID managerId) {
         // Both ids fill the template in order, replicator first and manager second.
         exchange(
               HttpMethod.DELETE,
               String.format(Const.PRIVATE_REMOVE_MANAGER_FOR_REPLICATOR_FMT, replicatorId, managerId),
               null,
               null,
               Void.class);
      }

      public C4ApiTask<Void> removeSiteOneSide() {
         // DELETE on /sites with no caller headers; the result is a task with no result value.
         return exchange(
               HttpMethod.DELETE,
               String.format("/sites", site),
               null,
               null,
               TASK_OF_VOID);
      }

      public List<ReplicationPolicyInfo> listPolicies() {
         // Lists policies for this client's peer site only, set through the "site" query
         // parameter.
         String uri = RequestHelper.buildUri("/policies", "site", site).toString();
         return exchange(
               HttpMethod.GET,
               uri,
               null,
               headers(),
               LIST_OF_REPLICATION_POLICIES);
      }

      public ReplicationPolicyInfo getAssignedPolicy(String org) {
         // The org fills the policy path, and the "site" parameter scopes the lookup.
         String uri = RequestHelper
               .buildUri(String.format(com.vmware.h4.cloud.client.Const.INVENTORY_ORG_POLICY_FMT, org), "site", site)
               .toString();

         return exchange(HttpMethod.GET, uri, null, headers(), ReplicationPolicyInfo.class);
      }

      public Map<String, String> getPolicyMappings(Collection<String> orgs) {
         // "site" is added first, then the orgs as one comma-separated value; an empty collection
         // gives an empty orgs value, and the reply maps strings to strings.
         List<NameValuePair> pairs = new ArrayList<>();
         pairs.add(RequestHelper.buildNameValuePair("site", site));
         pairs.add(RequestHelper.buildNameValuePair("orgs", String.join(",", orgs)));

         String url = RequestHelper.buildUri("/policy-mappings", pairs).toString();

         return exchange(HttpMethod.GET, url, null, headers(), MAP_OF_STRINGS);
      }

      public ReplicationPolicyInfo getPolicy(String policyId) {
         // The policy id fills the by-id path, scoped by the peer site.
         String uri = RequestHelper
               .buildUri(String.format(com.vmware.h4.cloud.client.Const.POLICIES_BY_ID_FMT, policyId), "site", site)
               .toString();
         return exchange(HttpMethod.GET, uri, null, headers(), ReplicationPolicyInfo.class);
      }

      public List<SlaProfile> listSlaProfiles() {
         // Lists SLA profiles for the peer site with one-sided headers.
         String uri = RequestHelper.buildUri("/sla-profiles", "site", site).toString();
         return exchange(
               HttpMethod.GET,
               uri,
               null,
               headers(),
               LIST_OF_SLA_PROFILES);
      }

      public SlaProfile getSlaProfile(String id) {
         // Returns one SLA profile by id, scoped by the "site" parameter.
         String uri = RequestHelper
               .buildUri(String.format(com.vmware.h4.cloud.client.Const.SLA_PROFILES_BY_ID_FMT, id), "site", site)
               .toString();
         return exchange(HttpMethod.GET, uri, null, headers(), SlaProfile.class);
      }

      public List<SlaProfile> listAssignedSlaProfiles(String org) {
         // The org fills the path; the reply is a list of its assigned profiles.
         String uri = RequestHelper
               .buildUri(String.format(com.vmware.h4.cloud.client.Const.ORGS_BY_ID_SLA_PROFILES_FMT, org), "site", site)
               .toString();
         return exchange(
               HttpMethod.GET,
               uri,
               null,
               headers(),
               LIST_OF_SLA_PROFILES);
      }

      public Map<String, List<SlaProfile>> listBulkAssignedSlaProfiles(List<String> orgs) {
         List<NameValuePair> pairs = new ArrayList<>();
         pairs.add(RequestHelper.buildNameValuePair("site", site));
         // When orgs is null the orgs parameter is left out and only "site" is sent; an empty list
         // still sends an empty orgs value.
         if (orgs != null) {
            pairs.add(RequestHelper.buildNameValuePair("orgs", String.join(",", orgs)));
         }

         String uri = RequestHelper.buildUri("/sla-profiles/orgs", pairs).toString();
         return exchange(
               HttpMethod.GET,
               uri,
               null,
               headers(),
               MAP_OF_SLA_PROFILES);
      }

      public VirtualMachineDetails vmDetails(Optional<String> vcloudSite, UUID vmId) {
         // The Optional site is passed to buildUri as it is, and unlike the single-argument
         // vmDetails this request uses two-sided headers.
         String uri =
               RequestHelper
                     .buildUri(String.format(com.vmware.h4.cloud.client.Const.INVENTORY_VM_FMT, vmId), "site", vcloudSite)
                     .toString();
         return exchange(
               HttpMethod.GET,
               uri,
               null,
               headers(true),
               VirtualMachineDetails.class);
      }

      /**
       * The one-sided default: the local access token slot is sent as the text "null".
       */
      public Map<String, List<String>> headers() {
         return headers(false);
      }

      public Map<String, List<String>> headers(boolean twoSidedOp) {
         // When peer user details exist, all identities come from them and no session lookup is
         // done.
         Optional<PeerUserDetails> peerUserDetails = securityHolder.getOptionalPeerUserDetails();

         if (peerUserDetails.isPresent()) {
            return headers(peerUserDetails.get(), twoSidedOp);
         }

         // The local session id comes from SessionHolder, so this must run in a context where it
         // has been set, unless the caller is an admin.
         String localSessionId = SessionHolder.get();
         // For an admin with no local session, null is returned, so the exchange carries no caller
         // headers at all.
         if (securityHolder.isAdmin() && localSessionId == null) return null;

         // The remote session is keyed by the local session id and this client's peer site.
         VcdSession remoteAuth = sessionRepo.getSession(localSessionId, site);

         VcloudToken.VcloudDetails token = securityHolder.getUserDetails();
         String localUser = token.user + "@" + token.org;
         String remoteUser = remoteAuth.user + "@" + remoteAuth.org;

         String localAuth;
         // One-sided calls send the literal text "null" in place of the local access token.
         if (!twoSidedOp) {
            localAuth = "null";
         } else {
            // Two-sided calls look up the same local session id under the local site's name, taken
            // from runtimeConfig, and send that session's access token.
            VcdSession localVcdSession = sessionRepo.getSession(localSessionId, runtimeConfig.localSite());

            localAuth = localVcdSession.accessToken;
         }

         // The header value has four space-separated fields, for example "user1@org1 null
         // user2@org2 <remote token>". The map comes from defaultHeadersSupplier, and any earlier
         // On-Behalf-Of value in it is replaced.
         Map<String, List<String>> headers = defaultHeadersSupplier.get();
         headers.put("On-Behalf-Of", Arrays.asList(new String[] {
            localUser + " " + localAuth + " " + remoteUser + " " + remoteAuth.accessToken
         }));

         return headers;
      }

      public Map<String, List<String>> headers(PeerUserDetails peerDetails, boolean twoSidedOp) {
         // Peer details bound to another site, or lacking peerAuth, are rejected with
         // NotAuthenticatedException before any header is built.
         if (!site.equals(peerDetails.peerSite) || peerDetails.peerAuth == null) {
             throw new NotAuthenticatedException();
         }

         String localUser = peerDetails.user + "@" + peerDetails.org;
         // As in headers(boolean), the local auth field is the literal "null" unless the call is
         // two-sided.
         String localAuth = twoSidedOp ? peerDetails.auth : "null";

         String remoteUser = peerDetails.peerUser + "@" + peerDetails.peerOrg;

         // The same four-field On-Behalf-Of layout, but every field comes from PeerUserDetails and
         // none from sessionRepo.
         Map<String, List<String>> headers = defaultHeadersSupplier.get();
         headers.put("On-Behalf-Of", Arrays.asList(new String[] {
               localUser + " " + localAuth + " " + remoteUser + " " + peerDetails.peerAuth
         }));

         return headers;
      }

      /**
       * Copies every field of the task except its result, which is set to null in the slot between
       * endTime and error. This lets a task of any result type be re-typed; for example, a
       * C4ApiTask<SingleVmReplicationInfo> can become a C4ApiTask<Void> with the same id, state
       * and error.
       */
      public <R> C4ApiTask<R> toNullResultTask(C4ApiTask<?> task) {
         return new C4ApiTask<>(
               task.id,
               task.user,
               task.workflowInfo,
               task.progress,
               task.state,
               task.lastUpdated,
               task.startTime,
               task.endTime,
               null,
               task.error,
               task.warnings,
               task.site);
      }
   }
}
