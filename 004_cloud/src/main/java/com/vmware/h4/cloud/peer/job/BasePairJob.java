/*
 * Helpers shared by the pairing jobs, used in a fixed order. temporaryTunnel opens a temporary
 * route group to the peer's API host, its id goes into peerSettings, and a client is then acquired
 * from peerFactory. When tunneling is disabled the group id is null, so peerSettings targets the
 * peer URL directly and no route calls are made. resetLocalRoutes is the cleanup step subclasses
 * run when a pairing attempt fails.
 */
package com.vmware.h4.cloud.peer.job;

import com.vmware.h4.cloud.client.CloudSettings;
import com.vmware.h4.cloud.job.C4BaseJob;
import com.vmware.h4.cloud.peer.CrossPairingService;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.peer.PeerService;
import com.vmware.h4.cloud.peer.client.PeerCloudFactory;
import com.vmware.h4.cloud.tunnel.RouteManager;
import com.vmware.h4.common.peer.PeerSiteInfo;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.http.UriHelper;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.spring.security.creds.ApplianceCredentialsAuthenticator;
import com.vmware.task.rest.client.TaskResultHelper;
import com.vmware.util.ClientCertificate;
import com.vmware.util.HashUtil;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BasePairJob extends C4BaseJob {

    private static final Logger log = LoggerFactory.getLogger(BasePairJob.class);

    @Autowired
    protected HashUtil hashUtil;

    @Autowired
    protected RouteManager routeManager;

    @Autowired
    protected ClientCertificate clientCertificate;

    @Autowired
    protected PeerService peerService;

    @Autowired
    protected CrossPairingService crossPairingService;

    @Autowired
    protected PeerRepo peerRepo;

    @Autowired
    protected TaskResultHelper taskResultHelper;

    /**
     * Returns null when tunneling is off, otherwise the id of a temporary route group to the
     * peer's host. getPort returns -1 for a URL written without a port, so such a URL falls back
     * to 443.
     */
    protected String temporaryTunnel(final String peerApiUrlString) {
        if (!runtimeConfig.isTunnelingEnabled()) {
            return null;
        }
        final URL peerApiUrl = UriHelper.mkUrl(peerApiUrlString);
        final int port = peerApiUrl.getPort();
        return routeManager.temporaryGroup(peerApiUrl.getHost(), port > 0 ? port : 443);
    }

    /**
     * Any failure is reported as a job warning instead of being thrown, so callers can run this
     * inside their own catch blocks without losing the job's outcome.
     */
    protected void resetLocalRoutes(final JobExecution<PeerSiteInfo> execution) {
        if (!runtimeConfig.isTunnelingEnabled()) {
            return;
        }
        try {
            routeManager.resetLocalRoutes();
        } catch (final Exception e) {
            log.warn("Could not reconfigure local tunneling routes", e);
            execution.onWarning(e, null);
        }
    }

    /**
     * A non-null temporaryTunnel sends traffic to the local tunnel endpoint and passes the group
     * id along; a null one connects straight to peerUrl. A null password selects the client
     * certificate, while a given password selects root credentials with no certificate. The server
     * is checked against peerThumbprint and host names are not verified.
     */
    protected CloudSettings peerSettings(final String peerUrl, final String peerThumbprint, final String peerPassword, final String peerSite, final String temporaryTunnel) {
        return new CloudSettings(
                temporaryTunnel == null ? UriHelper.mkUri(peerUrl) : runtimeConfig.getTunnelEndpoint(),
                        25000,
                        1,
                        temporaryTunnel,
                        new NoopHostnameVerifier(),
                        peerPassword == null ? clientCertificate : null,
                                        new ShaTrustManager(peerThumbprint, hashUtil),
                                        peerPassword == null ? null : new ApplianceCredentialsAuthenticator("root", peerPassword),
                                                        null,
                                                        peerSite,
                                                        null);
    }

    /**
     * Each call builds a new factory from peerRepo and taskResultHelper, with the other arguments
     * null.
     */
    public PeerCloudFactory peerFactory() {
        return new PeerCloudFactory(null, null, null, peerRepo, taskResultHelper);
    }
}
