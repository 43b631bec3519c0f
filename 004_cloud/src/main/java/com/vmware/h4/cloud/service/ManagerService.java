/*
 * Fronts the local H4 manager's REST client for replicator and lookup-service administration. Each
 * public method opens a ManagerClient from managerConnector in try-with-resources, so the client
 * is closed even when the call throws. All of them use the admin client except
 * listReplicators(List), which uses acquire(). Replicator password and lookup-service calls turn a
 * NotAuthenticatedException into RemoteAuthenticationFailureException. A replicator listing by
 * site is split into batches of h4ItemsPerQuery site names, with one manager call per batch and
 * the results joined.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.ManagerInfo;
import com.vmware.h4.cloud.api.model.replicator.NewReplicatorRequest;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.config.EndpointConfiguration;
import com.vmware.h4.common.api.config.MgmtEndpointConfiguration;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.manager.api.ConfigureReplicatorLsRequest;
import com.vmware.h4.manager.api.ManagerConfigResponse;
import com.vmware.h4.manager.api.ReplicatorConnectionSettings;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.va.security.RootPasswordExpired;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ManagerService {

    @Autowired
    protected ManagerConnector managerConnector;
    @Autowired
    protected RuntimeConfig runtimeConfig;

    /**
     * Batch size for site-filtered replicator queries. It must be positive, because
     * ListUtils.partition rejects a size of zero or less.
     */
    @Value("${h4.items.per.query:100}")
    protected int h4ItemsPerQuery;

    /**
     * Combines three reads over one admin client: the manager config, the full replicator list and
     * the effective endpoint configuration. Of the endpoint configuration, only the management
     * address and port and the public address and port are kept.
     */
    public ManagerInfo getManagerInfo() {
        try (ManagerClient client = managerConnector.acquireAdmin()) {
            ManagerConfigResponse manager = client.getConfig();
            List<ReplicatorInfo> replicators = client.listReplicators();
            EndpointConfiguration effective = client.getEndpointConfiguration().effective;
            MgmtEndpointConfiguration effectiveEndpoints = new MgmtEndpointConfiguration(
                    effective.mgmtAddress, effective.mgmtPort, effective.mgmtPublicAddress, effective.mgmtPublicPort);
            return new ManagerInfo(manager, effectiveEndpoints, replicators);
        }
    }

    public ConfigureLsResponse setLookupService(ConfigureLsRequest request) {
        try (ManagerClient client = managerConnector.acquireAdmin()) {
            return client.setLookupService(request);
        }
    }

    /**
     * Translates the cloud-side request into the manager API request. The description and remote
     * replicator details come from the caller, and the site is always this instance's local site
     * from runtimeConfig. The first two arguments are fixed to null and "*".
     */
    public ReplicatorInfo addReplicator(NewReplicatorRequest request) {
        try (ManagerClient client = managerConnector.acquireAdmin()) {
            com.vmware.h4.manager.api.NewReplicatorRequest managerRequest =
                    new com.vmware.h4.manager.api.NewReplicatorRequest(null, "*",
                            runtimeConfig.localSite(), request.description, request.remoteReplicatorDetails());
            return client.newReplicator(managerRequest);
        }
    }

    public RootPasswordExpired isReplicatorRootPasswordExpired(ReplicatorConnectionSettings replicator) {
        try (ManagerClient client = managerConnector.acquireAdmin()) {
            return client.isReplicatorPasswordExpired(replicator);
        } catch (NotAuthenticatedException ex) {
            // Only a rejected login is converted into a remote authentication failure; any other
            // exception from the manager passes through unchanged.
            throw new RemoteAuthenticationFailureException();
        }
    }

    public void changeReplicatorRootPassword(ReplicatorConnectionSettings replicator, String secret) {
        try (ManagerClient client = managerConnector.acquireAdmin()) {
            client.changeReplicatorRootPassword(secret, replicator);
        } catch (NotAuthenticatedException ex) {
            throw new RemoteAuthenticationFailureException();
        }
    }

    public ConfigureLsResponse changeReplicatorLookupService(ConfigureReplicatorLsRequest request) {
        try (ManagerClient client = managerConnector.acquireAdmin()) {
            return client.setReplicatorLookupServiceSso(request);
        } catch (NotAuthenticatedException ex) {
            throw new RemoteAuthenticationFailureException();
        }
    }

    /**
     * Same query as listReplicatorsAdmin, but through managerConnector.acquire() rather than the
     * admin client.
     */
    public List<ReplicatorInfo> listReplicators(List<String> sites) {
        try (ManagerClient manager = managerConnector.acquire()) {
            return listReplicators(manager, sites);
        }
    }

    public List<ReplicatorInfo> listReplicatorsAdmin(List<String> sites) {
        try (ManagerClient manager = managerConnector.acquireAdmin()) {
            return listReplicators(manager, sites);
        }
    }

    /**
     * Example with the default batch size of 100: 250 sites give partitions of 100, 100 and 50.
     * The manager is called three times and the three lists are concatenated in partition order.
     * An empty site list yields no partitions, no manager call and an empty result.
     */
    protected List<ReplicatorInfo> listReplicators(final ManagerClient manager, List<String> sites) {
        return ListUtils.partition(sites, h4ItemsPerQuery).stream()
                .map(partition -> manager.listReplicators(Optional.of(partition)))
                .flatMap(rrs -> rrs.stream()).collect(Collectors.toList());
    }
}
