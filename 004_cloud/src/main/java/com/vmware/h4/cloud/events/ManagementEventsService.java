/*
 * Builds management audit events for cloud-side operations such as policy and SLA profile changes,
 * site pairing, site, VCD and tunnel configuration, sessions, ownership changes and guest
 * customization. Each public builder assembles a details map and a formatted description, hands
 * them with the event type and resource id to the inherited buildSystemEvent, and sometimes stamps
 * the caller's user id and an owner org on the result. The constructor registers per-EventType
 * functions that turn a finished Task into a details map. Task org resolution branches on the
 * workflow's resource type and workflow type. When nothing better is found it falls back to the
 * caller's org, or to "System" when that lookup itself fails.
 */
package com.vmware.h4.cloud.events;

import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.AbstractRecoveryInfo;
import com.vmware.h4.cloud.api.model.C4SessionDetails;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.SlaProfile;
import com.vmware.h4.cloud.api.model.VcRecoveryInfo;
import com.vmware.h4.cloud.api.model.configuration.C2CApiTokenAuthenticationInfo;
import com.vmware.h4.cloud.api.model.configuration.CloudConfigResponse;
import com.vmware.h4.cloud.api.model.configuration.ConfigureSiteRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureVcdRequest;
import com.vmware.h4.cloud.api.model.configuration.DataEngineInfo;
import com.vmware.h4.cloud.api.model.configuration.GuestCustomizationInfo;
import com.vmware.h4.cloud.api.model.configuration.RegisterTunnelServiceRequest;
import com.vmware.h4.cloud.api.model.configuration.ReplicationOwnerInfo;
import com.vmware.h4.cloud.api.model.event.OrgNotificationConfig;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterPairRequest;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.DeletedReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSession;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.security.VcloudToken;
import com.vmware.h4.cloud.service.DeletedReplicationService;
import com.vmware.h4.cloud.session.SessionService;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.common.api.config.TunnelApiEndpoint;
import com.vmware.h4.common.api.config.TunnelTcpBalancerInfo;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.event.BaseManagementEventsService;
import com.vmware.h4.common.event.model.Event;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.report.BaseRecoveryPlanExecutionReport;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.jobengine.Task;
import com.vmware.vcloud.client.VcloudClient;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * Events service for management events
 */
@Service
public class ManagementEventsService extends BaseManagementEventsService {

    private static final Logger log = LoggerFactory.getLogger(ManagementEventsService.class);

    /**
     * Direction labels compared against the strings returned by both getReplicationDirection
     * overloads. Those methods return literals with the same text, so the two must be edited
     * together or the org selection in the task org resolvers silently drops into the
     * Cloud-to-Cloud branch.
     */
    protected static final String V2C = "vSphere-to-Cloud";
    protected static final String C2V = "Cloud-to-vSphere";
    protected static final String C2C = "Cloud-to-Cloud";

    /**
     * Source of the current caller's org in getUserOrg, which every org fallback in this class
     * ends in.
     */
    @Autowired
    protected C4SecurityHolder c4SecurityHolder;

    /**
     * A client is acquired from this connector and closed on every getUserId call.
     */
    @Autowired
    protected VcloudConnector vcloudConnector;

    @Autowired
    protected EventsDispatcher eventsDispatcher;

    /**
     * Consulted only for stop workflows of VM replications, to read owner and org data from the
     * record kept for a deleted replication.
     */
    @Autowired
    protected DeletedReplicationService deletedReplicationService;

    /**
     * Kept as well as passed to the base class so getSite can read the local site name from it.
     */
    protected RuntimeConfig runtimeConfig;

    /**
     * Registers the per-event-type detail builders and the replication resource types this service
     * reports on.
     */
    public ManagementEventsService(
            RuntimeConfig runtimeConfig,
            @Value("${events.includeStacktrace:true}") boolean includeStacktrace) {
        // The base class must be constructed first because the maps and sets filled below are
        // inherited from it.
        super(runtimeConfig, includeStacktrace);
        this.runtimeConfig = runtimeConfig;

        // Failover, migrate and failoverTest share one details builder, as do the two L2 session
        // event types; event types not registered here get no builder from this class.
        taskDetailsCreators.put(EventType.start, this::startDetails);
        taskDetailsCreators.put(EventType.sync, this::syncDetails);
        taskDetailsCreators.put(EventType.failover, this::failoverDetails);
        taskDetailsCreators.put(EventType.migrate, this::failoverDetails);
        taskDetailsCreators.put(EventType.failoverTest, this::failoverDetails);
        taskDetailsCreators.put(EventType.reverse, this::reverseDetails);
        taskDetailsCreators.put(EventType.reconfigure, this::reconfigureDetails);
        taskDetailsCreators.put(EventType.reconfigureDisks, this::reconfigureDisksDetails);
        taskDetailsCreators.put(EventType.applyStorageProfile, this::applyStorageProfile);
        taskDetailsCreators.put(EventType.updateNetworkSettings, this::updateNetworkSettings);
        taskDetailsCreators.put(EventType.l2CreateSession, this::l2Details);
        taskDetailsCreators.put(EventType.l2UpdateSession, this::l2Details);

        // These resource type keys must match task.workflowInfo.resourceType exactly, since
        // getOwnerOrg and getOrg dispatch on the same literal strings.
        REPLICATION_TASKS.add("vmReplication");
        REPLICATION_TASKS.add("vappReplication");

        SUPPORTED_COMPLETED_TASKS.add("vmReplication");
        SUPPORTED_COMPLETED_TASKS.add("vappReplication");
        // l2VpnSession is registered as a supported completed task but gets no entry in either
        // display name map below.
        SUPPORTED_COMPLETED_TASKS.add("l2VpnSession");

        // The generic map gives the longer "replicated ..." wording, while the completed-task map
        // supplies the short noun used in the chown and guest customization descriptions.
        GENERIC_TASK_RESOURCE_TYPE_DISPLAY_NAME.put("vmReplication", "replicated VM");
        GENERIC_TASK_RESOURCE_TYPE_DISPLAY_NAME.put("vappReplication", "replicated vApp");

        COMPLETED_TASK_RESOURCE_TYPE_DISPLAY_NAME.put("vmReplication", "VM");
        COMPLETED_TASK_RESOURCE_TYPE_DISPLAY_NAME.put("vappReplication", "vApp");
    }

    @Override
    protected EventsDispatcher eventsDispatcher() {
        return eventsDispatcher;
    }

    /**
     * Posting is never gated in this class.
     */
    protected boolean canPostEvent() {
        return true;
    }

    /**
     * The site reported for events is the local site from the runtime configuration.
     */
    protected String getSite() {
        return runtimeConfig.localSite();
    }

    /**
     * The resource type key picks the display name: "vmReplication" yields "VM" in the
     * description.
     */
    public final Event buildVmChownEvent(String replicationId, String replicationName, String owner, Exception error) {
        return buildChownEvent("vmReplication", replicationId, replicationName, owner, error);
    }

    /**
     * Same as the VM variant but keyed on "vappReplication", so the description reads "vApp".
     */
    public final Event buildVappChownEvent(String replicationId, String replicationName, String owner, Exception error) {
        return buildChownEvent("vappReplication", replicationId, replicationName, owner, error);
    }

    /**
     * The description format receives the display name first and the replication name second. The
     * owner org comes from the owner string when extractOwnerOrg can parse one and otherwise from
     * the caller's org, so the event always carries some org.
     */
    protected final Event buildChownEvent(String resourceType, String replicationId, String replicationName, String owner, Exception error) {
        EventType eventType = EventType.chown;
        String ownerOrg = extractOwnerOrg(owner);
        if (ownerOrg == null) {
            ownerOrg = getUserOrg();
        }
        return buildSystemEvent(
                eventType,
                replicationId,
                String.format(
                        getDescriptionFormat(eventType, error),
                        COMPLETED_TASK_RESOURCE_TYPE_DISPLAY_NAME.get(resourceType),
                        replicationName),
                new HashMap<>(),
                error
        )
                .withUserId(getUserId())
                .withOwnerOrg(ownerOrg);
    }

    /**
     * Records the new settings as their toString text under "guestCustomization". The event's
     * resource id is the replication id and its name is the VM name, and the owner org falls back
     * to the caller's org as in the chown builder.
     */
    public final Event buildVmGuestCustomizationEvent(
            VmReplication replication,
            VmReplicationGuestCustomizationSettings guestCustomization,
            Exception error
    ) {
        EventType eventType = EventType.updateGuestCustomizationSettings;
        String ownerOrg = extractOwnerOrg(replication.owner);
        if (ownerOrg == null) {
            ownerOrg = getUserOrg();
        }
        Map<String, Object> details = new HashMap<>();
        details.put("guestCustomization", guestCustomization.toString());

        return buildSystemEvent(
                eventType,
                replication.id,
                String.format(
                        getDescriptionFormat(eventType, error),
                        COMPLETED_TASK_RESOURCE_TYPE_DISPLAY_NAME.get("vmReplication"),
                        replication.vmName),
                details,
                error
        )
                .withUserId(getUserId())
                .withOwnerOrg(ownerOrg);
    }

    /**
     * vApp counterpart of the VM builder; the name comes from the replication descriptor and the
     * display name is "vApp".
     */
    public final Event buildVappGuestCustomizationEvent(
            VappReplicationInfo replication,
            VappReplicationGuestCustomizationSettings guestCustomization,
            Exception error
    ) {
        EventType eventType = EventType.updateGuestCustomizationSettings;
        String ownerOrg = extractOwnerOrg(replication.owner);
        if (ownerOrg == null) {
            ownerOrg = getUserOrg();
        }
        Map<String, Object> details = new HashMap<>();
        details.put("guestCustomization", guestCustomization.toString());

        return buildSystemEvent(
                eventType,
                replication.id,
                String.format(
                        getDescriptionFormat(eventType, error),
                        COMPLETED_TASK_RESOURCE_TYPE_DISPLAY_NAME.get("vappReplication"),
                        replication.descriptor.name),
                details,
                error
        )
                .withUserId(getUserId())
                .withOwnerOrg(ownerOrg);
    }

    /**
     * When result is null, for example on a failed operation, the given policyId serves as both
     * resource id and name and the details stay empty. When result is present, its id and
     * displayName replace them and the policy limits are copied into details.
     */
    public final Event buildPolicyEvent(EventType eventType, String policyId, ReplicationPolicyInfo result, Exception error) {
        String name = policyId;
        if (result != null) {
            policyId = result.id;
            name = result.displayName;
        }

        Map<String, Object> details = new HashMap<>();
        if (result != null) {
            details.put("policyName", result.displayName);
            details.put("minRpo", result.minRpo);
            details.put("maxInstances", result.maxInstances);
            details.put("maxIncoming", result.maxIncoming);
            details.put("allowIncomingProtections", result.allowIncomingProtections);
            details.put("allowOutgoingProtections", result.allowOutgoingProtections);
            details.put("allowIncomingMigrations", result.allowIncomingMigrations);
            details.put("allowOutgoingMigrations", result.allowOutgoingMigrations);
            details.put("onpremDataCap", result.onpremDataCap);
            details.put("allowCustomSlaSettings", result.allowCustomSlaSettings);
            details.put("allowAdvancedRetentionRules", result.allowAdvancedRetentionRules);
        }

        return buildSystemEvent(
                eventType,
                policyId,
                String.format(getDescriptionFormat(eventType, error), name),
                details,
                error
        );
    }

    /**
     * The org, not the policy, is the event's resource id; the format receives policyId then org,
     * so the placeholders must follow that order.
     */
    public final Event buildOrgChangeAssignedPolicyEvent(String policyId, String org, Exception error) {
        EventType eventType = EventType.orgAssignPolicy;
        return buildSystemEvent(
                eventType,
                org,
                String.format(getDescriptionFormat(eventType, error), policyId, org),
                new HashMap<>(),
                error
        );
    }

    /**
     * Mirrors buildPolicyEvent: without a result the profile id stands in for the name and details
     * stay empty.
     */
    public final Event buildSlaProfileEvent(EventType eventType, String profileId, SlaProfile result, Exception error) {
        String name = profileId;
        if (result != null) {
            profileId = result.id;
            name = result.displayName;
        }

        Map<String, Object> details = new HashMap<>();
        if (result != null) {
            details.put("policyName", result.displayName);
            details.put("rpo", result.rpo);
            details.put("lwdConnectionType", result.dataConnectionType.toString());
            details.put("quiesced", result.quiesced);
            details.put("initialSyncTime", result.initialSyncTime);
            // A readable UTC time is added only for a positive initialSyncTime. For example,
            // 3600000 ms becomes new Date(3600000), formatted as "01:00Z"; zero or negative values
            // keep only the raw number.
            if (result.initialSyncTime > 0L)
            {
                // A new formatter is made on each call because SimpleDateFormat instances are not
                // thread-safe.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm'Z'");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                details.put("initialSyncTimeHourMinutes", dateFormat.format(new Date(result.initialSyncTime)));
            }
        }

        return buildSystemEvent(
                eventType,
                profileId,
                String.format(getDescriptionFormat(eventType, error), name),
                details,
                error
        );
    }

    /**
     * The org is the resource id, and the format receives org then profileId.
     */
    public final Event buildOrgChangeAssignedSlaProfilesEvent(
            EventType eventType, String org, String profileId, Exception error)
    {
        return buildSystemEvent(
                eventType,
                org,
                String.format(getDescriptionFormat(eventType, error), org, profileId),
                new HashMap<>(),
                error);
    }

    /**
     * isRepair selects the repair event type instead of pair. The on-prem site is both the
     * resource id and the description argument, and the replicator id goes into details.
     */
    public final Event buildOnpremPairEvent(VcenterPairRequest pairRequest, boolean isRepair, Exception error) {
        EventType eventType =
                isRepair ?
                EventType.repair :
                EventType.pair;
        Map<String, Object> details = new HashMap<>();
        details.put("replicatorId", pairRequest.replicatorId);

        return buildSystemEvent(
                eventType,
                pairRequest.site,
                String.format(getDescriptionFormat(eventType, error), pairRequest.site),
                details,
                error
        );
    }

    /**
     * The site is used as both the resource id and the description argument; no details are
     * attached.
     */
    public final Event buildOnpremUnPairEvent(String site, Exception error) {
        EventType eventType = EventType.unpair;
        return buildSystemEvent(
                eventType,
                site,
                String.format(getDescriptionFormat(eventType, error), site),
                new HashMap<>(),
                error
        );
    }

    /**
     * Unlike buildOnpremPairEvent, the resource id here is the rejected URL rather than the site.
     */
    public final Event buildCloudPairUrlExceptionEvent(
            String site,
            String apiUrl,
            boolean isRepair,
            Exception error
    ) {
        EventType eventType =
                isRepair ?
                        EventType.repair :
                        EventType.pair;
        String description = String.format(getDescriptionFormat(eventType, error), site);
        // A fixed suffix naming the URL is appended after the formatted text, e.g. "..., because
        // the provided URL is not valid 'abc'".
        description += String.format(", because the provided URL is not valid '%s'", apiUrl);
        Map<String, Object> details = new HashMap<>();
        details.put("apiUrl", apiUrl);

        return buildSystemEvent(
                eventType,
                apiUrl,
                description,
                details,
                error
        );
    }

    /**
     * A null request yields an empty site for both the resource id and the description. Request
     * and result fields fill separate keys, so either side may be absent without losing the other.
     */
    public final Event buildConfigureSiteEvent(ConfigureSiteRequest request, CloudConfigResponse result, Exception error) {
        EventType eventType = EventType.configureSite;
        String site = request != null ? request.localSite : "";

        Map<String, Object> details = new HashMap<>();
        if (request != null) {
            details.put("requestSite", request.localSite);
            details.put("requestDescription", request.localSiteDescription);
        }

        if (result != null) {
            details.put("id", result.id);
            details.put("site", result.localSite);
            details.put("lsUrl", result.lsUrl);
            details.put("lsThumbprint", result.lsThumbprint);
            details.put("vcdUrl", result.vcdUrl);
            details.put("vcdThumbprint", result.vcdThumbprint);
        }

        return buildSystemEvent(
                eventType,
                site,
                String.format(getDescriptionFormat(eventType, error), site),
                details,
                error
        );
    }

    /**
     * The description format is used as is, with no arguments, and the resource id is empty; all
     * specifics live in details.
     */
    public final Event buildConfigureVcdEvent(ConfigureVcdRequest request, CloudConfigResponse result, Exception error) {
        EventType eventType = EventType.configureVcd;

        Map<String, Object> details = new HashMap<>();
        if (request != null) {
            details.put("requestVcdUrl", request.vcdUrl);
            details.put("requestVcdThumbprint", request.vcdThumbprint);
        }

        if (result != null) {
            details.put("id", result.id);
            details.put("site", result.localSite);
            details.put("lsUrl", result.lsUrl);
            details.put("lsThumbprint", result.lsThumbprint);
            details.put("vcdUrl", result.vcdUrl);
            details.put("vcdThumbprint", result.vcdThumbprint);
        }

        return buildSystemEvent(
                eventType,
                "",
                getDescriptionFormat(eventType, error),
                details,
                error
        );
    }

    /**
     * Install and uninstall events carry only their type and outcome: empty resource id and empty
     * details.
     */
    public final Event buildInstallVcdPluginEvent(Exception error) {
        EventType eventType = EventType.installVcdPlugin;
        Map<String, Object> details = new HashMap<>();

        return buildSystemEvent(
                eventType,
                "",
                getDescriptionFormat(eventType, error),
                details,
                error);
    }

    public final Event buildUninstallVcdPluginEvent(Exception error) {
        EventType eventType = EventType.uninstallVcdPlugin;
        Map<String, Object> details = new HashMap<>();

        return buildSystemEvent(
                eventType,
                "",
                getDescriptionFormat(eventType, error),
                details,
                error);
    }

    /**
     * A result's id takes precedence over the passed tunnelId. The resource id becomes "" when
     * neither is known, while "tunnelId" is added to details only when one exists.
     */
    public final Event buildRegisterTunnelServiceEvent(
            String tunnelId, RegisterTunnelServiceRequest request, TunnelApiEndpoint result, Exception error)
    {
        EventType eventType = EventType.registerTunnelService;
        Map<String, Object> details = new HashMap<>();
        if (result != null) {
            tunnelId = result.id;
        }

        if (tunnelId != null) {
            details.put("tunnelId", tunnelId);
        }
        if (request != null) {
            details.put("url", request.url);
            details.put("cert", request.certificate);
        }

        return buildSystemEvent(
                eventType,
                tunnelId != null ? tunnelId : "",
                getDescriptionFormat(eventType, error),
                details,
                error
        );
    }

    /**
     * Unlike the register variant, a null tunnelId is passed through as the resource id unchanged.
     */
    public final Event buildUnregisterTunnelServiceEvent(String tunnelId, Exception error) {
        EventType eventType = EventType.unregisterTunnelService;
        Map<String, Object> details = new HashMap<>();
        if (tunnelId != null) {
            details.put("tunnelId", tunnelId);
        }

        return buildSystemEvent(
                eventType,
                tunnelId,
                getDescriptionFormat(eventType, error),
                details,
                error
        );
    }

    /**
     * The balancer address and port go into details only when settings are supplied; the resource
     * id is always empty.
     */
    public final Event buildConfigureTunnelTcpBalancerEvent(TunnelTcpBalancerInfo settings, Exception error) {
        EventType eventType = EventType.configureTunnelTcpBalancer;

        Map<String, Object> details = new HashMap<>();
        if (settings != null) {
            details.put("address", settings.address);
            details.put("port", settings.port);
        }

        return buildSystemEvent(
                eventType,
                "",
                getDescriptionFormat(eventType, error),
                details,
                error
        );
    }

    /**
     * The UUIDs are joined with commas, e.g. two ids give "id1,id2", in the set's iteration order.
     */
    public final Event buildSetPvdcFilterEvent(Set<UUID> pvdcFilter, Exception error) {
        EventType eventType = EventType.setPvdcFilter;

        Map<String, Object> details = new HashMap<>();
        if (pvdcFilter != null) {
            details.put("pvdcFilter",
                    String.join(",", pvdcFilter.stream().map(UUID::toString).collect(Collectors.toList())));
        }

        return buildSystemEvent(
                eventType,
                "",
                getDescriptionFormat(eventType, error),
                details,
                error);
    }

    /**
     * The two data engine fields are recorded only when info is non-null; the description has no
     * arguments.
     */
    public final Event buildSetDataEngineInfo(DataEngineInfo info, Exception error) {
        EventType eventType = EventType.setDataEngine;

        Map<String, Object> details = new HashMap<>();
        if (info != null) {
            details.put("h4dm", info.h4dm);
            details.put("hbrsrv", info.hbrsrv);
        }

        return buildSystemEvent(
                eventType,
                "",
                getDescriptionFormat(eventType, error),
                details,
                error);
    }

    /**
     * Only the replicationOwnerAdmin value is recorded, and only when ownerInfo is given.
     */
    public final Event buildSetReplicationOwnerAdminEvent(ReplicationOwnerInfo ownerInfo, Exception error) {
        EventType eventType = EventType.setReplicationOwnerAdmin;

        Map<String, Object> details = new HashMap<>();
        if (ownerInfo != null) {
            details.put("replicationOwnerAdmin", ownerInfo.replicationOwnerAdmin);
        }

        return buildSystemEvent(
                eventType,
                "",
                getDescriptionFormat(eventType, error),
                details,
                error);
    }

    /**
     * Only the srcGuestCustSuppressed flag is recorded, and only when guestCustInfo is given.
     */
    public final Event buildSetSrcGuestCustSuppressedEvent(GuestCustomizationInfo guestCustInfo, Exception error) {
        EventType eventType = EventType.setSrcGuestCustSuppressed;

        Map<String, Object> details = new HashMap<>();
        if (guestCustInfo != null) {
            details.put("srcGuestCustSuppressed", guestCustInfo.srcGuestCustSuppressed);
        }

        return buildSystemEvent(
                eventType,
                "",
                getDescriptionFormat(eventType, error),
                details,
                error);
    }

    /**
     * Only the allowed flag is recorded, and only when info is given.
     */
    public final Event buildSetC2CApiTokenAuthentication(C2CApiTokenAuthenticationInfo info, Exception error) {
        EventType eventType = EventType.setC2CApiTokenAuthentication;

        Map<String, Object> details = new HashMap<>();
        if (info != null) {
            details.put("allowed", info.allowed);
        }

        return buildSystemEvent(
                eventType,
                "",
                getDescriptionFormat(eventType, error),
                details,
                error);
    }

    /**
     * For a successful login the user comes from the session details of authResult. For a
     * VcloudToken, a non-blank site parsed from that user name replaces the caller's org as owner
     * org. For a failed login the name comes from the request token. If both are null, the user
     * stays "" and no "user" detail is added.
     */
    public final Event buildSessionLoginEvent(Authentication requestToken, Authentication authResult, Exception error) {
        Map<String, Object> details = new HashMap<>();
        String user = "";
        String ownerOrg = getUserOrg();
        if (authResult != null) {
            user = SessionService.sessionDetails(authResult, new HashSet<>()).user;
            if (authResult instanceof VcloudToken) {
                String site = OwnerUtils.getSiteFromOwner(user);
                if (!StringUtils.isBlank(site)) {
                    ownerOrg = site;
                }
            }

            details.put("user", user);
        } else if (requestToken != null) {
            user = requestToken.getName();

            details.put("user", user);
        }

        return buildSystemEvent(
                EventType.sessionLogin,
                user,
                String.format(getDescriptionFormat(EventType.sessionLogin, error), user),
                details,
                error)
                .withOwnerOrg(ownerOrg);
    }

    /**
     * A null sessionDetails leaves the user as "", which is still recorded under "user" and used
     * as the resource id.
     */
    public final Event buildSessionLogoutEvent(C4SessionDetails sessionDetails, Exception error) {
        String user = "";
        if (sessionDetails != null) {
            user = sessionDetails.user;
        }

        Map<String, Object> details = new HashMap<>();
        details.put("user", user);

        return buildSystemEvent(
                EventType.sessionLogout,
                user,
                String.format(getDescriptionFormat(EventType.sessionLogout, error), user),
                details,
                error)
                .withUserId(getUserId())
                .withOwnerOrg(getUserOrg());
    }

    /**
     * The format receives the user then the added site; the site is also kept under "addSite".
     */
    public final Event buildSessionExtendEvent(String site, C4SessionDetails sessionDetails, Exception error) {
        String user = "";
        if (sessionDetails != null) {
            user = sessionDetails.user;
        }

        Map<String, Object> details = new HashMap<>();
        details.put("user", user);
        details.put("addSite", site);

        return buildSystemEvent(
                EventType.sessionExtend,
                user,
                String.format(getDescriptionFormat(EventType.sessionExtend, error), user, site),
                details,
                error)
                .withUserId(getUserId())
                .withOwnerOrg(getUserOrg());
    }

    /**
     * Mirror of the extend event, with the site kept under "removeSite" instead.
     */
    public final Event buildSessionShrinkEvent(String site, C4SessionDetails sessionDetails, Exception error) {
        String user = "";
        if (sessionDetails != null) {
            user = sessionDetails.user;
        }

        Map<String, Object> details = new HashMap<>();
        details.put("user", user);
        details.put("removeSite", site);

        return buildSystemEvent(
                EventType.sessionShrink,
                user,
                String.format(getDescriptionFormat(EventType.sessionShrink, error), user, site),
                details,
                error)
                .withUserId(getUserId())
                .withOwnerOrg(getUserOrg());
    }

    /**
     * The org is stored in details alongside the flattened notification settings and is also the
     * resource id.
     */
    public final Event buildUpdateOrgNotificationConfigEvent(String org, OrgNotificationConfig config, Exception error) {
        EventType eventType = EventType.updateOrgNotificationConfig;

        Map<String, Object> details = new HashMap<>();
        details.put("org", org);
        details.putAll(orgNotificationConfigDetails(config));

        return buildSystemEvent(
                eventType,
                org,
                String.format(getDescriptionFormat(eventType, error), org),
                details,
                error)
                .withUserId(getUserId())
                .withOwnerOrg(getUserOrg());
    }

    /**
     * Flattens the config into one map by merging the inherited helper outputs, with each
     * destination under its own prefix. Because putAll overwrites, a key produced by a later
     * helper would replace an earlier one. A null config yields an empty map.
     */
    protected final Map<String, Object> orgNotificationConfigDetails(OrgNotificationConfig config) {
        Map<String, Object> details = new HashMap<>();
        if (config != null) {
            details.putAll(emailSettingsDetails(config.emailSettings));
            details.putAll(eventDestinationDetails(config.managementDestination, "replicationManagement"));
            details.putAll(eventDestinationDetails(config.monitoringDestination, "replicationMonitoring"));
            details.put("rpoViolationThreshold", config.rpoViolationThreshold);
            details.put("rpoViolationCountThreshold", config.rpoViolationCountThreshold);
            details.putAll(eventDestinationDetails(config.sessionManagementDestination, "sessionManagement"));
            details.putAll(activitySummaryDetails(config.activitySummarySettings));
        }
        return details;
    }

    /**
     * Only succeeded tasks contribute details. A single VM result also records the replication
     * direction, while a vApp result records isTemplate when its source is present.
     */
    protected Map<String, Object> startDetails(Task<?> task) {
        Map<String, Object> details = new HashMap<>();
        if (task.isSucceeded()) {
            if (task.getResult() instanceof SingleVmReplicationInfo) {
                SingleVmReplicationInfo result = (SingleVmReplicationInfo) task.getResult();
                String replicationDirection = getReplicationDirection(result);
                details.put("replicationDirection", replicationDirection);
                details.put("isMigration", result.isMigration);
            } else if (task.getResult() instanceof VappReplicationInfo) {
                VappReplicationInfo result = (VappReplicationInfo) task.getResult();
                details.put("isMigration", result.isMigration);
                if (result.source != null) {
                    details.put("isTemplate", result.source.isTemplate);
                }
            }
        }
        return details;
    }

    /**
     * Records the key of the newest destination instance of a successful single VM sync; vApp
     * results add nothing.
     */
    protected Map<String, Object> syncDetails(Task<?> task) {
        Map<String, Object> details = new HashMap<>();
        if (task.isSucceeded() && task.getResult() instanceof SingleVmReplicationInfo) {
            SingleVmReplicationInfo result = (SingleVmReplicationInfo) task.getResult();
            if (result.destinationState != null && result.destinationState.latestInstance != null) {
                details.put("latestInstanceId", result.destinationState.latestInstance.key);
            }
        }
        return details;
    }

    /**
     * Shared by failover, migrate and failoverTest; records the recovery info text only for single
     * VM results that have destination state.
     */
    protected Map<String, Object> failoverDetails(Task<?> task) {
        Map<String, Object> details = new HashMap<>();
        if (task.isSucceeded() && task.getResult() instanceof SingleVmReplicationInfo) {
            SingleVmReplicationInfo result = (SingleVmReplicationInfo) task.getResult();
            if (result.destinationState != null) {
                AbstractRecoveryInfo recoveryInfo = result.destinationState.recoveryInfo;
                if (recoveryInfo != null) {
                    details.put("recoveryInfo", recoveryInfo.toString());
                }
            }
        }
        return details;
    }

    /**
     * A null stretchedNetworks list is counted as 0 via firstNonNull with an empty list.
     */
    protected Map<String, Object> l2Details(Task<?> task) {
        Map<String, Object> details = new HashMap<>();
        if (task.isSucceeded() && task.getResult() instanceof L2VpnSession) {
            L2VpnSession session = (L2VpnSession) task.getResult();
            details.put("id", session.id);
            details.put("name", session.name);
            details.put("description", session.description);
            details.put("localEndpointIP", session.localEndpointIP);
            details.put("remoteEndpointIP", session.remoteEndpointIP);
            details.put("tunnelInterface", session.tunnelInterface);
            details.put("numberOfStretchedNetworks",
                    ((List) ObjectUtil.firstNonNull(session.stretchedNetworks, Collections.emptyList())).size());
        }
        return details;
    }

    /**
     * For a reverse task the result is the reversed replication, so its id is recorded under
     * "reversedReplicationId".
     */
    protected Map<String, Object> reverseDetails(Task<?> task) {
        Map<String, Object> details = new HashMap<>();
        if (task.isSucceeded()) {
            if (task.getResult() instanceof SingleVmReplicationInfo) {
                SingleVmReplicationInfo result = (SingleVmReplicationInfo) task.getResult();
                details.put("reversedReplicationId", result.id);
            } else if (task.getResult() instanceof VappReplicationInfo) {
                VappReplicationInfo result = (VappReplicationInfo) task.getResult();
                details.put("reversedReplicationId", result.id);
            }
        }
        return details;
    }

    /**
     * For a vApp, getVmReplicationInfo returns the first VM's replication, so only that VM's new
     * settings are recorded.
     */
    protected Map<String, Object> reconfigureDetails(Task<?> task) {
        Map<String, Object> details = new HashMap<>();
        if (task.isSucceeded()) {
            VmReplicationInfo result = getVmReplicationInfo(task);
            if (result != null && result.settings != null) {
                details.put("newConfigDescription", result.settings.description);
                details.put("newConfigRpo", result.settings.rpo);
                details.put("newConfigDataConnectionType", result.settings.dataConnectionType);
                details.put("newConfigQuiescing", result.settings.quiesced);
                details.put("newConfigRetentionPolicy", result.settings.retentionPolicy);
                details.put("newConfigInitialSyncTime", result.settings.initialSyncTime);
            }
        }
        return details;
    }

    /**
     * Only single VM results record excluded disk keys; vApp results yield an empty map.
     */
    protected Map<String, Object> reconfigureDisksDetails(Task<?> task) {
        Map<String, Object> details = new HashMap<>();
        if (task.isSucceeded() && task.getResult() instanceof SingleVmReplicationInfo) {
            SingleVmReplicationInfo result = (SingleVmReplicationInfo) task.getResult();
            if (result.settings != null) {
                details.put("excludedDisks", result.settings.excludedDiskKeys);
            }
        }
        return details;
    }

    /**
     * As with reconfigure, a vApp result reports the storage profile of its first VM only.
     */
    protected Map<String, Object> applyStorageProfile(Task<?> task) {
        Map<String, Object> details = new HashMap<>();
        if (task.isSucceeded()) {
            VmReplicationInfo result = getVmReplicationInfo(task);
            if (result != null) {
                details.put("storageProfileId", result.storageProfile);
                details.put("storageProfileName", result.storageProfileName);
            }
        }
        return details;
    }

    /**
     * The task result here is the network settings object itself rather than a replication,
     * recorded as its toString text.
     */
    protected Map<String, Object> updateNetworkSettings(Task<?> task) {
        Map<String, Object> details = new HashMap<>();
        if (task.isSucceeded()) {
            if (task.getResult() instanceof VmReplicationNetworkSettings) {
                VmReplicationNetworkSettings vmNetworkSettings = (VmReplicationNetworkSettings) task.getResult();
                details.put("networkSettings", vmNetworkSettings.toString());
            } else if (task.getResult() instanceof VAppReplicationNetworkSettings) {
                VAppReplicationNetworkSettings vappNetworkSettings = (VAppReplicationNetworkSettings) task.getResult();
                details.put("networkSettings", vappNetworkSettings.toString());
            }
        }
        return details;
    }

    /**
     * A single VM result is returned as is, which the final cast treats as a VmReplicationInfo.
     * For a vApp, the first entry of vmReplications is returned. A null or empty list, or any
     * other result type, gives null.
     */
    private VmReplicationInfo getVmReplicationInfo(Task<?> replicationTask) {
        Object result = null;
        if (replicationTask.getResult() instanceof SingleVmReplicationInfo) {
            result = (SingleVmReplicationInfo) replicationTask.getResult();
        } else if (replicationTask.getResult() instanceof VappReplicationInfo) {
            VappReplicationInfo vappReplicationInfo = (VappReplicationInfo) replicationTask.getResult();
            if (vappReplicationInfo.vmReplications != null && vappReplicationInfo.vmReplications.size() > 0) {
                result = vappReplicationInfo.vmReplications.get(0);
            }
        }
        return (VmReplicationInfo) result;
    }

    /**
     * A destination without a vdcId means Cloud-to-vSphere. Otherwise a source without a vdcId
     * means vSphere-to-Cloud. Both present means Cloud-to-Cloud. E.g. source.vdcId null and
     * destination.vdcId set gives "vSphere-to-Cloud".
     */
    private String getReplicationDirection(VappReplicationInfo replication) {
        if (replication.destination != null && replication.destination.vdcId == null) {
            // Cloud to vSphere
            return "Cloud-to-vSphere";
        } else if (replication.source.vdcId == null) {
            // vSphere to Cloud
            return "vSphere-to-Cloud";
        } else {
            // Cloud to Cloud
            return "Cloud-to-Cloud";
        }
    }

    /**
     * Unlike the vApp overload, Cloud-to-vSphere is detected from a VcRecoveryInfo in the
     * destination state rather than from a missing destination vdcId.
     */
    private String getReplicationDirection(SingleVmReplicationInfo replication) {
        if (replication.destinationState != null && replication.destinationState.recoveryInfo instanceof VcRecoveryInfo) {
            // Cloud to vSphere
            return "Cloud-to-vSphere";
        } else if (replication.source.vdcId == null) {
            // vSphere to Cloud
            return "vSphere-to-Cloud";
        } else {
            // Cloud to Cloud
            return "Cloud-to-Cloud";
        }
    }

    /**
     * Falls back to the caller's org with a warning when the base class cannot resolve an owner
     * from the report.
     */
    @Override
    protected String getRecoveryPlanOwnerOrg(BaseRecoveryPlanExecutionReport report) {
        String ownerOrg = super.getRecoveryPlanOwnerOrg(report);
        if (ownerOrg == null) {
            log.warn("Unable to determine the owner org for recovery plan {}. Fallback to org resolution",
                    report != null ? report.planName : "");
            ownerOrg = getUserOrg();
        }
        return ownerOrg;
    }

    /**
     * Same fallback as the report overload; getRecoveryPlanTaskOwnerOrg calls this, so its own
     * fallback applies only when the task result is not a RecoveryPlanInfo or this still returns
     * null.
     */
    @Override
    protected String getRecoveryPlanOwnerOrg(RecoveryPlanInfo recoveryPlanInfo) {
        String ownerOrg = super.getRecoveryPlanOwnerOrg(recoveryPlanInfo);
        if (ownerOrg == null) {
            log.warn("Unable to determine the owner org for recovery plan {}. Fallback to org resolution",
                    recoveryPlanInfo != null ? recoveryPlanInfo.displayName : "");
            ownerOrg = getUserOrg();
        }
        return ownerOrg;
    }

    /**
     * Failed tasks go to getOrg, which returns the caller's org for them. Succeeded tasks dispatch
     * on resource type, and unknown types also end in getOrg.
     */
    protected String getOwnerOrg(Task<?> task) {
        if (!task.isSucceeded()) {
            return getOrg(task);
        }

        if ("vappReplication".equals(task.workflowInfo.resourceType)) {
            return getVappReplicationTaskOwnerOrg(task);
        }

        if ("vmReplication".equals(task.workflowInfo.resourceType)) {
            return getVmReplicationTaskOwnerOrg(task);
        }

        if ("recoveryPlan".equals(task.workflowInfo.resourceType)) {
            return getRecoveryPlanTaskOwnerOrg(task);
        }

        return getOrg(task);
    }

    /**
     * Stop and reverse workflows skip the owner string and fall through to
     * getVappReplicationTaskOrg, which for stop returns the caller's org.
     */
    private String getVappReplicationTaskOwnerOrg(Task<?> task) {
        String ownerOrg = null;

        if (!EventType.stop.toString().equals(task.workflowInfo.type)) {
            if (task.getResult() instanceof VappReplicationInfo) {
                VappReplicationInfo result = (VappReplicationInfo) task.getResult();
                boolean isReverse = EventType.reverse.toString().equals(task.workflowInfo.type);
                if (!isReverse) {
                    ownerOrg = extractOwnerOrg(result.owner);
                }
            }
        }

        if (ownerOrg == null) {
            log.warn("Unable to determine the owner org for task {}. Fallback to org resolution", task.id);
            ownerOrg = getVappReplicationTaskOrg(task);
        }

        return ownerOrg;
    }

    /**
     * For stop, the live replication result is not used; the owner comes from the deleted
     * replication record, and a missing record is logged before the fallback. Reverse tasks also
     * skip owner extraction.
     */
    private String getVmReplicationTaskOwnerOrg(Task<?> task) {
        String ownerOrg = null;
        if (EventType.stop.toString().equals(task.workflowInfo.type)) {
            try {
                DeletedReplicationInfo deletedReplicationInfo = deletedReplicationService.getByReplicationId(task.workflowInfo.resourceId);
                ownerOrg = extractOwnerOrg(deletedReplicationInfo.owner);
            } catch (VmReplicationNotFoundException e) {
                log.error("Replication with id '{}' was not found in deleted replications!", task.workflowInfo.resourceId, e);
            }
        } else if (task.getResult() instanceof SingleVmReplicationInfo) {
            SingleVmReplicationInfo result = (SingleVmReplicationInfo) task.getResult();
            boolean isReverse = EventType.reverse.toString().equals(task.workflowInfo.type);
            if (!isReverse) {
                ownerOrg = extractOwnerOrg(result.owner);
            }
        }

        if (ownerOrg == null) {
            log.warn("Unable to determine the owner org for task {}. Fallback to org resolution", task.id);
            ownerOrg = getVmReplicationTaskOrg(task);
        }

        return ownerOrg;
    }

    /**
     * Both fallbacks end in the caller's org, so this returns null only if that lookup itself
     * yields null.
     */
    private String getRecoveryPlanTaskOwnerOrg(Task<?> task) {
        String ownerOrg = null;
        if (task.getResult() instanceof RecoveryPlanInfo) {
            ownerOrg = getRecoveryPlanOwnerOrg((RecoveryPlanInfo) task.getResult());
        }

        if (ownerOrg == null) {
            log.warn("Unable to determine the owner org for task {}. Fallback to org resolution", task.id);
            ownerOrg = getUserOrg();
        }

        return ownerOrg;
    }

    /**
     * Resolves the org on the cloud side of a task's resource. Failed tasks and unknown resource
     * types get the caller's org, and recovery plans reuse the owner org logic.
     */
    protected String getOrg(Task<?> task) {
        if (!task.isSucceeded()) {
            return getUserOrg();
        }

        if ("vappReplication".equals(task.workflowInfo.resourceType)) {
            return getVappReplicationTaskOrg(task);
        }

        if ("vmReplication".equals(task.workflowInfo.resourceType)) {
            return getVmReplicationTaskOrg(task);
        }

        if ("recoveryPlan".equals(task.workflowInfo.resourceType)) {
            return getRecoveryPlanTaskOwnerOrg(task);
        }

        return getUserOrg();
    }

    /**
     * Cloud-to-vSphere picks source.org and vSphere-to-Cloud picks destination.org. Cloud-to-Cloud
     * picks destination.org, or source.org for a reverse workflow. Stop, a missing source or
     * destination, or a non-vApp result yield the caller's org.
     */
    private String getVappReplicationTaskOrg(Task<?> task) {
        String org;
        if (EventType.stop.toString().equals(task.workflowInfo.type)) {
            org = getUserOrg();
        } else if (task.getResult() instanceof VappReplicationInfo) {
            VappReplicationInfo result = (VappReplicationInfo) task.getResult();
            if (result.destination != null && result.source != null) {
                String replicationDirection = getReplicationDirection(result);
                if(C2V.equals(replicationDirection)) {
                    org = result.source.org;
                } else if(V2C.equals(replicationDirection)) {
                    org = result.destination.org;
                } else {
                    boolean isReverse = EventType.reverse.toString().equals(task.workflowInfo.type);
                    org = isReverse ? result.source.org : result.destination.org;
                }
            } else {
                org = getUserOrg();
            }
        } else {
            org = getUserOrg();
        }

        return org;
    }

    /**
     * Same direction rules as the vApp resolver, except that stop reads the deleted replication
     * record: isToVcenter selects sourceOrg, otherwise destinationOrg. A missing record falls back
     * to the caller's org.
     */
    private String getVmReplicationTaskOrg(Task<?> task) {
        String org;
        if (EventType.stop.toString().equals(task.workflowInfo.type)) {
            try {
                DeletedReplicationInfo deletedReplicationInfo = deletedReplicationService.getByReplicationId(task.workflowInfo.resourceId);
                org = deletedReplicationInfo.isToVcenter ? deletedReplicationInfo.sourceOrg : deletedReplicationInfo.destinationOrg;
            } catch (VmReplicationNotFoundException e) {
                log.error("Replication with id '{}' was not found in deleted replications!", task.workflowInfo.resourceId, e);
                org = getUserOrg();
            }
        } else if (task.getResult() instanceof SingleVmReplicationInfo) {
            SingleVmReplicationInfo result = (SingleVmReplicationInfo) task.getResult();
            if (result.destination != null && result.source != null) {
                String replicationDirection = getReplicationDirection(result);
                if(C2V.equals(replicationDirection)) {
                    org = result.source.org;
                }
                else if(V2C.equals(replicationDirection)) {
                    org = result.destination.org;
                }
                else {
                    boolean isReverse = EventType.reverse.toString().equals(task.workflowInfo.type);
                    org = isReverse ? result.source.org : result.destination.org;
                }
            } else {
                org = getUserOrg();
            }
        } else {
            org = getUserOrg();
        }

        return org;
    }

    /**
     * try-with-resources closes the acquired client. Any failure, including in acquire, yields
     * null and is logged only at trace level.
     */
    protected String getUserId() {
        try (VcloudClient vcd = vcloudConnector.acquire()) {
            return vcd.getUserId();
        } catch (Exception e) {
            if (log.isTraceEnabled()) {
                log.trace("Failed to get userId: {}", e.getMessage());
            }
            return null;
        }
    }

    /**
     * Any exception from the security holder maps to the literal org "System", so callers get a
     * non-exception result even without a resolvable caller.
     */
    private String getUserOrg() {
        try {
            return c4SecurityHolder.getUserOrg();
        } catch (Exception e) {
            if (log.isTraceEnabled()) {
                log.trace("Failed to get userOrg: {}", e.getMessage());
            }
            return "System";
        }
    }
}
