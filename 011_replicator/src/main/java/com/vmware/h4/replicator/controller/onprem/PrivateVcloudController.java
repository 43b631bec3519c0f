/*
 * Serves the on-prem side of calls to a paired cloud. Each handler looks up the cloud's stored
 * CloudDetails by id, gets a CloudClient from CloudConnector using the caller's Cloud-Auth header,
 * and closes it through try-with-resources when the call ends. When the cloud's details set
 * requireOnpremAuth, the inventory, replication-start and reverse handlers first get a token from
 * OnPremTokenManager and hand it to the client; otherwise the token stays null. The start and
 * reverse handlers scope that token to the source VMs or to the destination, based on the request
 * or on the local source and destination replication repositories. Any other request under a
 * cloud's private path is forwarded to the cloud, and the reply is streamed back with filtered
 * headers and with not-authenticated errors rewritten.
 */
package com.vmware.h4.replicator.controller.onprem;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.FaultUtils;
import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationDestination;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.spaf.VcVmQuery;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.jpa.SortingUtil;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.exceptions.common.VmReplicationNotRecoveredException;
import com.vmware.h4.manager.api.inventory.VcVmInfo;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.controller.ControllerBase;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.services.onprem.CloudConnector;
import com.vmware.h4.replicator.services.onprem.CloudRepo;
import com.vmware.h4.replicator.services.onprem.OnPremTokenManager;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Beans of this controller exist only when the onprem Spring profile is active, so none of these
 * routes are registered in other deployments.
 */
@RestController
@Profile("onprem")
@Slf4j
public class PrivateVcloudController extends ControllerBase {

    @Autowired
    protected SortingUtil sortingUtil;

    @Autowired
    protected CloudConnector cloudConnector;

    @Autowired
    protected CloudRepo cloudRepo;

    /**
     * Issues the on-prem tokens passed to the cloud alongside the caller's Cloud-Auth whenever the
     * cloud's details set requireOnpremAuth.
     */
    @Autowired
    protected OnPremTokenManager tokenManager;

    /**
     * Holds replications this site sends, so a hit here means the local side is the source.
     */
    @Autowired
    protected SourceReplicationRepo sourceReplicationRepo;

    /**
     * Holds replications this site receives, including their recovery state, which is used when a
     * reverse needs a source token.
     */
    @Autowired
    protected DestinationReplicationRepo destinationReplicationRepo;

    @Autowired
    protected ApiErrorProvider apiErrorProvider;

    /**
     * Used only to read and rewrite the JSON error body of a 401 reply from the cloud.
     */
    @Autowired
    protected ObjectMapper objectMapper;
    
    /**
     * Lists the VMs of one vCenter at the cloud's vcenterSite, filtered, sorted and paged
     * according to the optional query parameters.
     */
    @H4RequestMapping(method = RequestMethod.GET, value = "/private/clouds/{cloudId}/inventory/{vcId}/vms")
    public QueryResult<VcVmInfo> browseVms(@PathVariable UUID cloudId,
            @PathVariable String vcId,
            @RequestHeader("Cloud-Auth") String cloudAuth,
            @RequestParam Optional<String> name,
            @RequestParam Optional<String> ids,
            @RequestParam Optional<String> sort,
            @RequestParam Optional<Integer> limit,
            @RequestParam Optional<Integer> offset) {
        CloudDetails cloudDetails = cloudRepo.getById(cloudId);
        String token = null;
        // An inventory token is needed only when the cloud requires on-prem auth; otherwise null
        // is sent.
        if (cloudDetails.requireOnpremAuth) {
            token = tokenManager.createInventoryToken();
        }
        // A blank or whitespace-only Cloud-Auth is rejected before any client is acquired.
        if (StringUtils.isBlank(cloudAuth)) {
            throw new PermissionDeniedException();
        }
        try (CloudClient c4 = cloudConnector.acquire(cloudDetails, cloudAuth)) {
            // Absent parameters stay empty in the query, so the cloud applies its own defaults for
            // them.
            VcVmQuery query = mkQuery(name, ids, sort, limit, offset);
            return c4.vcenterVms(cloudDetails.vcenterSite, vcId, query, token);
        }
    }

    /**
     * Starts a single-VM replication at the cloud's cloudSite.
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/private/clouds/{cloudId}/vm-replications")
    public C4ApiTask<SingleVmReplicationInfo> start(@PathVariable UUID cloudId,
                                                    @RequestHeader("Cloud-Auth") String cloudAuth,
                                                    @Validated @RequestBody CloudReplicationSettings settings) {
        // The header is checked before the repository lookup, so a request without credentials
        // never touches the stored cloud details.
        if (StringUtils.isBlank(cloudAuth)) {
            throw new PermissionDeniedException();
        }
        CloudDetails cloudDetails = cloudRepo.getById(cloudId);
        String token = null;
        if (cloudDetails.requireOnpremAuth) {
            // The token type follows the replication direction. A vCenter VM source gets a source
            // token scoped to that one VM, and a vCenter destination gets a destination token. Any
            // other combination fails, but only when on-prem auth is required.
            if (settings.source.isVcVmSource()) {
                ReplicationSource.VcSourceVm sourceVm = settings.source.asVcVm();
                String vcUuid = sourceVm.vcUuid;
                List<String> vmIds = Collections.singletonList(sourceVm.vmId);
                token = tokenManager.createSourceToken(vcUuid, vmIds);
            } else if (settings.destination instanceof ReplicationDestination.VcDestination) {
                token = tokenManager.createDestinationToken();
            } else {
                throw new RuntimeException("Could not create on-prem token");
            }
        }
        try (CloudClient c4 = cloudConnector.acquire(cloudDetails, cloudAuth)) {
            return c4.startVmReplication(settings, Optional.of(cloudDetails.cloudSite), token);
        }
    }

    /**
     * Same flow as the single-VM start, except that a vApp source scopes the source token to every
     * VM id listed in the vApp.
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/private/clouds/{cloudId}/vapp-replications")
    public C4ApiTask<VappReplicationInfo> startVapp(@PathVariable UUID cloudId,
                                                    @RequestHeader("Cloud-Auth") String cloudAuth,
                                                    @Validated @RequestBody CloudReplicationSettings settings) {
        if (StringUtils.isBlank(cloudAuth)) {
            throw new PermissionDeniedException();
        }
        CloudDetails cloudDetails = cloudRepo.getById(cloudId);
        String token = null;
        if (cloudDetails.requireOnpremAuth) {
            if (settings.source.isVcVappSource()) {
                ReplicationSource.VcSourceVapp sourceVapp = settings.source.asVcVapp();
                String vcUuid = sourceVapp.vcUuid;
                List<String> vmIds = sourceVapp.vmIds;
                token = tokenManager.createSourceToken(vcUuid, vmIds);
            } else if (settings.destination instanceof ReplicationDestination.VcDestination) {
                token = tokenManager.createDestinationToken();
            } else {
                throw new RuntimeException("Could not create on-prem token");
            }
        }
        try (CloudClient c4 = cloudConnector.acquire(cloudDetails, cloudAuth)) {
            return c4.startVappReplication(settings, Optional.of(cloudDetails.cloudSite), token);
        }
    }

    /**
     * Reverses a VM replication. When on-prem auth is required, the token depends on which local
     * repository knows the replication.
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/private/clouds/{cloudId}/vm-replications/{replicationId}/reverse")
    public C4ApiTask<SingleVmReplicationInfo> reverse(@PathVariable UUID cloudId,
            @PathVariable String replicationId,
            @RequestHeader("Cloud-Auth") String cloudAuth) {
        if (StringUtils.isBlank(cloudAuth)) {
            throw new PermissionDeniedException();
        }
        CloudDetails cloudDetails = cloudRepo.getById(cloudId);
        String token = null;
        if (cloudDetails.requireOnpremAuth) {
            // A first client is opened here only to translate the cloud's replication id into the
            // local id. It is closed before the second client runs the reverse.
            try (CloudClient c4 = cloudConnector.acquire(cloudDetails, cloudAuth)) {
                String h4ReplicationId = c4.getH4ReplicationId(replicationId);
                // A replication this site sends gets a destination token. One it receives must
                // already have recovery state, whose vCenter id and VM id scope the source token.
                if (sourceReplicationRepo.exists(h4ReplicationId)) {
                    token = tokenManager.createDestinationToken();
                } else {
                    Optional<RecoveryInfo> recoveryInfo = destinationReplicationRepo.findRecoveryState(h4ReplicationId);
                    if (!recoveryInfo.isPresent()) {
                        throw new VmReplicationNotRecoveredException(replicationId);
                    }
                    token = tokenManager.createSourceToken(recoveryInfo.get().vcId, Collections.singletonList(recoveryInfo.get().vmId));
                }
            }
        }
        try (CloudClient c4 = cloudConnector.acquire(cloudDetails, cloudAuth)) {
            return c4.reverseVmReplication(replicationId, Optional.of(cloudDetails.cloudSite), token);
        }
    }

    /**
     * Reverses a vApp replication, choosing the token the same way as the single-VM reverse but
     * per member VM.
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/private/clouds/{cloudId}/vapp-replications/{replicationId}/reverse")
    public C4ApiTask<VappReplicationInfo> reverseVapp(@PathVariable UUID cloudId,
            @PathVariable String replicationId,
            @RequestHeader("Cloud-Auth") String cloudAuth) {
        if (StringUtils.isBlank(cloudAuth)) {
            throw new PermissionDeniedException();
        }
        CloudDetails cloudDetails = cloudRepo.getById(cloudId);
        String token = null;
        if (cloudDetails.requireOnpremAuth) {
            try (CloudClient c4 = cloudConnector.acquire(cloudDetails, cloudAuth)) {
                VappReplicationInfo vappReplication = c4.getVappReplication(replicationId, Optional.empty());
                // Makes one getH4ReplicationId call per member VM replication, keeping the order
                // of vmReplications.
                List<String> h4ReplicationIds = vappReplication.vmReplications.stream().map(vmReplication -> c4.getH4ReplicationId(vmReplication.id)).collect(Collectors.toList());
                // Only the first member's id decides the direction, so all members are treated as
                // sharing it.
                if (sourceReplicationRepo.exists(h4ReplicationIds.get(0))) {
                    token = tokenManager.createDestinationToken();
                } else {
                    // Members without recovery state are dropped rather than failing. For example,
                    // with three members of which two are recovered, the source token covers just
                    // those two VM ids.
                    List<RecoveryInfo> recoveryInfos = h4ReplicationIds.stream()
                            .map(h4ReplicationId -> destinationReplicationRepo.findRecoveryState(h4ReplicationId))
                            .filter(recoveryInfo -> recoveryInfo.isPresent())
                            .map(recoveryInfo -> recoveryInfo.get())
                            .collect(Collectors.toList());
                    // Fails only when no member at all has been recovered.
                    if (recoveryInfos.size() <= 0) {
                        throw new VmReplicationNotRecoveredException(replicationId);
                    }
                    List<String> vmIds = recoveryInfos.stream().map(recoveryInfo -> recoveryInfo.vmId).collect(Collectors.toList());
                    // The vCenter id is taken from the first recovered member, and it scopes the
                    // token for all collected VM ids.
                    token = tokenManager.createSourceToken(recoveryInfos.get(0).vcId, vmIds);
                }
            }
        }
        try (CloudClient c4 = cloudConnector.acquire(cloudDetails, cloudAuth)) {
            return c4.reverseVappReplication(replicationId, Optional.of(cloudDetails.cloudSite), token);
        }
    }

    /**
     * Catch-all route that forwards any other request under a cloud's private path to that cloud.
     * Method, path, query, body and a few caller headers are passed on.
     */
    @RequestMapping("/private/clouds/{cloudId}/**")
    public void redirectCloudRequest(HttpServletRequest rq, HttpServletResponse rs,
            @PathVariable("cloudId") String cloudId,
            @RequestHeader(value = "Cloud-Auth", required = false) String cloudAuth,
            @RequestHeader(value = "operationID", required = false) String opId,
            @RequestHeader(value = "Accept", required = false) String accept,
            @RequestHeader(value = "Content-Type", required = false) String contentType) throws IOException {
        // Strips the prefix by length. For example, with cloudId abc and URI
        // /private/clouds/abc/vm-replications/x, the 19-character prefix is cut and
        // /vm-replications/x is sent to the cloud.
        String c4RequestPath = rq.getRequestURI().substring("/private/clouds/{cloudId}".replace("{cloudId}", cloudId).length());
        CloudDetails cloudDetails = cloudRepo.getById(UUID.fromString(cloudId));
        // Cloud-Auth is optional on this route, so it may be passed to acquire as null.
        try (CloudClient c4 = cloudConnector.acquire(cloudDetails, cloudAuth)) {
            String uriWithQuery = rq.getQueryString() == null ? c4RequestPath : (c4RequestPath + "?" + rq.getQueryString());
            if (log.isTraceEnabled()) {
                log.trace("Redirecting request to {}", uriWithQuery);
            }

            // Copies the client's default headers into a mutable map, so the caller's operationID,
            // Accept and Content-Type can override them. Headers absent from the request keep
            // their defaults.
            Map<String, List<String>> headers = new HashMap<>(c4.defaultHeadersSupplier.get());
            if (opId != null) {
                headers.put("operationID", List.of(opId));
            }
            if (accept != null) {
                headers.put("Accept", List.of(accept));
            }
            if (contentType != null) {
                headers.put("Content-Type", List.of(contentType));
            }

            ByteArrayInputStream body = null;

            // The whole request body is buffered in memory before forwarding.
            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
            try (InputStream in = rq.getInputStream()) {
                in.transferTo(bodyBytes);
            }

            String bodyJson = new String(bodyBytes.toByteArray(), StandardCharsets.UTF_8).trim();
            // A body that is empty or only whitespace is sent as no body at all (null) rather than
            // as an empty stream.
            if (!bodyJson.isEmpty()) {
                 body = new ByteArrayInputStream(bodyJson.getBytes(StandardCharsets.UTF_8));;
            }

            Response<InputStream> respEntity = c4.genericExchange(
                HttpMethod.valueOf(rq.getMethod()),
                uriWithQuery,
                body,
                headers);

            // Headers and status are set before anything is written to the output stream, because
            // the servlet response commits them with the first body bytes.
            writeHeaders(respEntity.headers, rs);
            rs.setStatus(respEntity.code);
            try (OutputStream out = rs.getOutputStream()) {
                // Only a 401 body is parsed and rewritten. Every other status is streamed through
                // unchanged.
                if (respEntity.code == HttpStatus.UNAUTHORIZED.value()) {
                    handleNotAuthenticated(respEntity.body, out);
                } else {
                    respEntity.body.transferTo(out);
                }
            }
        }
    }

    // Only the content type and auth headers of the cloud response are passed on.
    protected void writeHeaders(Map<String, List<String>> c4Headers, HttpServletResponse response) {
        // Names are compared case-insensitively. Every value of a matching header is added, so
        // multi-valued headers keep all their values.
        for (String name : c4Headers.keySet()) {
            if (name.toLowerCase().equals(HttpHeaders.CONTENT_TYPE.toLowerCase()) ||
                name.toLowerCase().equals("X-VCAV-Auth".toLowerCase())) {
                for (String value : c4Headers.get(name)) {
                    response.addHeader(name, value);
                }
            }
        }
    }

    /**
     * Builds a VcVmQuery from the raw request parameters, leaving each unset part empty.
     */
    protected VcVmQuery mkQuery(Optional<String> name, Optional<String> ids, Optional<String> sort,
            Optional<Integer> limit, Optional<Integer> offset) {
        Optional<List<String>> vmIds = Optional.empty();
        if (ObjectUtil.isNotBlank(ids)) {
            // Ids are split on commas without trimming. For example, "vm-1,vm-2" becomes [vm-1,
            // vm-2], but "vm-1, vm-2" keeps the leading space on the second id.
            String[] split = ids.get().split(",");
            vmIds = Optional.of(Arrays.asList(split));
        }
        Optional<List<SortingInfo>> sortInfo = Optional.empty();
        if (ObjectUtil.isNotBlank(sort)) {
            // The sort string is parsed by SortingUtil together with VcVmQuery.SORTING_FIELDS.
            sortInfo = Optional.of(sortingUtil.sortingInfo(sort.get(), VcVmQuery.SORTING_FIELDS));
        }
        return new VcVmQuery(name, vmIds, Optional.empty(), sortInfo, limit, offset);
    }

    /**
     * Turns the cloud's not-authenticated error into a remote-authentication-failure error. Any
     * other error code is re-serialized unchanged.
     */
    protected void handleNotAuthenticated(InputStream body, OutputStream out) {
        try {
            ApiError error = objectMapper.readValue(body, ApiError.class);
            if (FaultUtils.getErrorCode(NotAuthenticatedException.class).equals(error.code)) {
                error = apiErrorProvider.convertException(new RemoteAuthenticationFailureException());
            }
            // Serializing into a buffer first means nothing reaches the client's stream unless the
            // whole error was written successfully.
            ByteArrayOutputStream responseBodyOS = new ByteArrayOutputStream();
            objectMapper.writeValue(responseBodyOS, error);
            responseBodyOS.writeTo(out);
        } catch (IOException e) {
            log.error("Failed to write to response stream", e);
            throw new RuntimeException(e);
        }
    }
}
