/*
 * Builds audit events for manager operations: system events for site configuration,
 * setPlainLwdAllowed, allowed vCenter lists, vSphere plugin install and uninstall, and session
 * login and logout, plus per-task detail maps for replication tasks. The constructor registers one
 * detail builder per task event type in the inherited taskDetailsCreators map. Each builder takes
 * a Task and returns only the fields that matter for its type. The system events go through the
 * inherited buildSystemEvent with an event type, a subject string, a description from
 * getDescriptionFormat, a details map and an optional error. canPostEvent reports true only when
 * the runtime config is V2V.
 */
package com.vmware.h4.manager.event;

import com.vmware.h4.api.common.SessionDetails;
import com.vmware.h4.clientauth.VcCloneTicketSsoAuthenticationProvider;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.event.BaseManagementEventsService;
import com.vmware.h4.common.event.model.Event;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.manager.api.AllowedVcentersRequest;
import com.vmware.h4.manager.api.ConfigureSiteRequest;
import com.vmware.h4.manager.api.ManagerConfigResponse;
import com.vmware.h4.manager.api.PlainLwdAllowed;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.spring.security.creds.token.VcCloneToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class ManagementEventsService extends BaseManagementEventsService {
    private static final Logger log = LoggerFactory.getLogger(ManagementEventsService.class);

    /**
     * Kept besides passing it to the superclass, so that canPostEvent and getSite can read the V2V
     * flag and the local site.
     */
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected H4SecurityHolder h4SecurityHolder;
    @Autowired
    protected EventsDispatcher eventsDispatcher;

    @Autowired
    public ManagementEventsService(RuntimeConfig runtimeConfig, @Value("${events.includeStacktrace:true}") boolean includeStacktrace) {
        super(runtimeConfig, includeStacktrace);
        this.runtimeConfig = runtimeConfig;

        // Each EventType maps to a function from a Task to its extra details; a type with no entry
        // here gets no builder from this class.
        taskDetailsCreators.put(EventType.start, this::startVmDetails);
        taskDetailsCreators.put(EventType.sync, this::syncVmDetails);
        taskDetailsCreators.put(EventType.failover, this::failoverVmDetails);
        // Migration and test failover reuse the failover builder, so their details also carry the
        // task's RecoveryInfo result.
        taskDetailsCreators.put(EventType.migrate, this::failoverVmDetails);
        taskDetailsCreators.put(EventType.failoverTest, this::failoverVmDetails);
        taskDetailsCreators.put(EventType.reverse, this::reverseVmDetails);
        taskDetailsCreators.put(EventType.reconfigure, this::reconfigureVmDetails);
        taskDetailsCreators.put(EventType.reconfigureDisks, this::reconfigureDisksVmDetails);
        taskDetailsCreators.put(EventType.updateRecoverySettings, this::updateVmRecoverySettings);
    }

    @Override
    protected EventsDispatcher eventsDispatcher() {
        return eventsDispatcher;
    }

    protected boolean canPostEvent() {
        return runtimeConfig.isV2V();
    }

    protected String getSite() {
        return runtimeConfig.localSite();
    }

    /**
     * request and result are each optional. A null request leaves out requestAllowed and a null
     * result leaves out allowed, so a failed call can still be recorded with only the error.
     */
    public Event buildSetPlainLwdAllowedEvent(PlainLwdAllowed request, PlainLwdAllowed result, Exception error) {
        EventType eventType = EventType.setPlainLwdAllowed;

        Map<String, Object> details = new HashMap();
        if (request != null) {
            details.put("requestAllowed", request.plainLwdAllowed);
        }
        if (result != null) {
            details.put("allowed", result.plainLwdAllowed);
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public Event buildConfigureSiteEvent(ConfigureSiteRequest request, ManagerConfigResponse result, Exception error) {
        EventType eventType = EventType.configureSite;

        // The site is both the event subject and the description argument. For example,
        // request.site "site-a" puts "site-a" into the format's placeholder; with no request the
        // subject is "".
        String site = request != null ? request.site : "";

        Map<String, Object> details = new HashMap();
        if (request != null) {
            details.put("requestSite", request.site);
        }
        // All four result fields are copied as they are, null values included.
        if (result != null) {
            details.put("id", result.id);
            details.put("site", result.site);
            details.put("lsUrl", result.lsUrl);
            details.put("lsThumbprint", result.lsThumbprint);
        }

        return buildSystemEvent(eventType, site, String.format(getDescriptionFormat(eventType, error), site), details, error);
    }

    public Event buildAllowedVcentersEvent(AllowedVcentersRequest request, Exception error) {
        EventType eventType = EventType.allowedVcenters;

        Map<String, Object> details = new HashMap();
        // The list is flattened to one comma-joined string, so ["vc1","vc2"] becomes "vc1,vc2". A
        // null request or list leaves details empty, and an empty list gives "".
        if (request != null && request.allowedVcenters != null) {
            details.put("allowedVcenters", String.join(",", request.allowedVcenters));
        }

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public final Event buildInstallVspherePluginEvent(Exception error) {
        EventType eventType = EventType.installVspherePlugin;

        Map<String, Object> details = new HashMap();

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public final Event buildUninstallVspherePluginEvent(Exception error) {
        EventType eventType = EventType.uninstallVspherePlugin;

        Map<String, Object> details = new HashMap();

        return buildSystemEvent(eventType, "", getDescriptionFormat(eventType, error), details, error);
    }

    public final Event buildSessionLoginEvent(Authentication requestToken, Authentication authResult, Exception error) {
        Map<String, Object> details = new HashMap();
        // user stays "" unless a name can be resolved; the same value is used as subject,
        // description argument and detail.
        String user = "";
        if (requestToken != null) {
            // An ordinary token carries the user name itself. For a VcCloneToken the name is taken
            // from the principal in the authentication result's details, but only when those
            // details are OnpremPluginServersByVc; otherwise it stays "".
            if (!(requestToken instanceof VcCloneToken)) {
                user = requestToken.getName();
            } else if (authResult != null && authResult.getDetails() instanceof VcCloneTicketSsoAuthenticationProvider.OnpremPluginServersByVc) {
                user = ((VcCloneTicketSsoAuthenticationProvider.OnpremPluginServersByVc)authResult.getDetails()).principal;
            }
            // "user" is recorded only when a request token exists, so a null token gives an event
            // with empty details.
            details.put("user", user);
        }

        // The user id is read from the security holder when the event is built, not from the
        // token, and may be null when it cannot be read.
        return buildSystemEvent(EventType.sessionLogin, user, String.format(getDescriptionFormat(EventType.sessionLogin, error), user), details, error).withUserId(getUserId());
    }

    public final Event buildSessionLogoutEvent(SessionDetails sessionDetails, Exception error) {
        String user = "";
        // A missing session still produces an event, with user "" in the subject, description and
        // details.
        if (sessionDetails != null) {
            user = sessionDetails.user;
        }

        Map<String, Object> details = new HashMap();
        details.put("user", user);

        return buildSystemEvent(EventType.sessionLogout, user, String.format(getDescriptionFormat(EventType.sessionLogout, error), user), details, error);
    }

    protected Map<String, Object> startVmDetails(Task<?> task) {
        Map<String, Object> details = new HashMap();
        // Each builder reads the result only when the task succeeded; a failed task gets an empty
        // map and its result is never cast.
        if (task.isSucceeded()) {
            // The cast assumes the start task's result is a ReplicationInfo; any other type throws
            // ClassCastException here.
            ReplicationInfo result = (ReplicationInfo)task.getResult();
            details.put("isMigration", result.settings.isMigration);
        }
        return details;
    }

    protected Map<String, Object> syncVmDetails(Task<?> task) {
        Map<String, Object> details = new HashMap();
        if (task.isSucceeded()) {
            ReplicationInfo result = (ReplicationInfo)task.getResult();
            // A missing destinationState or latestInstance leaves latestInstanceId out instead of
            // failing.
            if (result.destinationState != null && result.destinationState.latestInstance != null) {
                details.put("latestInstanceId", result.destinationState.latestInstance.key);
            }
        }
        return details;
    }

    protected Map<String, Object> failoverVmDetails(Task<?> task) {
        Map<String, Object> details = new HashMap();
        if (task.isSucceeded()) {
            RecoveryInfo result = (RecoveryInfo)task.getResult();
            // The whole RecoveryInfo object is stored, not a summary of its fields.
            details.put("recoveryInfo", result);
        }
        return details;
    }

    protected Map<String, Object> reverseVmDetails(Task<?> task) {
        Map<String, Object> details = new HashMap();
        if (task.isSucceeded()) {
            ReplicationInfo result = (ReplicationInfo)task.getResult();
            // Records the id of the replication returned by the reverse task.
            details.put("reversedReplicationId", result.id);
        }
        return details;
    }

    protected Map<String, Object> reconfigureVmDetails(Task<?> task) {
        Map<String, Object> details = new HashMap();
        if (task.isSucceeded()) {
            ReplicationInfo result = (ReplicationInfo)task.getResult();
            // Copies the settings the task returned after reconfiguration under newConfig keys;
            // null settings add no keys.
            if (result.settings != null) {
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

    protected Map<String, Object> reconfigureDisksVmDetails(Task<?> task) {
        Map<String, Object> details = new HashMap();
        if (task.isSucceeded()) {
            // Unchecked cast of the result to a disk list. Only the diskKey values are kept, in
            // list order: disks with keys 2000 and 2001 give [2000, 2001].
            List<ReplicatedDiskInfo> disks = (List<ReplicatedDiskInfo>)task.getResult();
            if (disks != null) {
                List<Integer> includedDiskKeys = disks.stream().map(d -> d.diskKey).collect(Collectors.toList());
                details.put("includedDisks", includedDiskKeys);
            }
        }
        return details;
    }

    protected Map<String, Object> updateVmRecoverySettings(Task<?> task) {
        Map<String, Object> details = new HashMap();
        // The instanceof test also rejects a null result, so only a RecoverySettings result is
        // recorded, as its toString text.
        if (task.isSucceeded() && task.getResult() instanceof RecoverySettings) {
            RecoverySettings settings = (RecoverySettings)task.getResult();
            details.put("recoverySettings", settings != null ? settings.toString() : "");
        }
        return details;
    }

    /**
     * Both org lookups return null for any task, so no owner org or org is taken from tasks in
     * this service.
     */
    protected String getOwnerOrg(Task<?> task) {
        return null;
    }

    protected String getOrg(Task<?> task) {
        return null;
    }

    protected String getUserId() {
        // Any failure to read the principal is caught and logged only at trace level, and the
        // method returns null, so building an event does not fail because of it.
        try {
            return h4SecurityHolder.getPrincipal();
        } catch (Exception e) {
            if (log.isTraceEnabled()) {
                log.trace("Failed to get userId", e);
            }
        }
        return null;
    }
}
