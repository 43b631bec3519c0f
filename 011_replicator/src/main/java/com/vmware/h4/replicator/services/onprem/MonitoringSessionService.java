/*
 * Opens a monitoring login to a paired cloud and returns the api key it yields. The connection
 * settings come from the stored CloudDetails: the API URL, certificate trust by SHA thumbprint
 * when one is stored, this replicator's client certificate, and an SNI host name. The key is the
 * first X-VCAV-Auth response header. A missing header, a NotFoundException or a
 * NotAuthenticatedException all surface as RemoteAuthenticationFailureException.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.cloud.api.model.C4SessionDetails;
import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.cloud.client.CloudSettings;
import com.vmware.h4.common.tunnel.TunnelUtil;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.NotFoundException;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.api.vcloud.MonitoringSession;
import com.vmware.http.UriHelper;
import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.rest.client.util.CollectionUtil;
import com.vmware.util.ClientCertificate;
import com.vmware.util.HashUtil;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("onprem")
public class MonitoringSessionService {

    private static final Logger log = LoggerFactory.getLogger(MonitoringSessionService.class);

    @Autowired
    @Qualifier("secureHashUtil")
    protected HashUtil hashUtil;

    @Autowired
    protected CloudRepo cloudRepo;

    @Autowired
    protected ClientCertificate clientCertificate;

    @Autowired
    protected ResourceFactory<CloudClient, CloudSettings> cloudFactory;

    public MonitoringSession monitoringSession(UUID cloudId) {
        CloudDetails cloudDetails = cloudRepo.getById(cloudId);
        URI apiUrl = UriHelper.mkUri(cloudDetails.apiUrl);
        // With a non-blank thumbprint, the server certificate is checked against that hash and
        // host name checking is turned off through NoopHostnameVerifier. With a null or blank
        // thumbprint, both are passed as null.
        boolean trustBySha = StringUtils.isNotBlank(cloudDetails.thumbprint);
        TrustManager trustManager = trustBySha ? new ShaTrustManager(cloudDetails.thumbprint, hashUtil) : null;
        HostnameVerifier hostnameVerifier = trustBySha ? new NoopHostnameVerifier() : null;
        // The SNI name is built from the record's cloudId field, not from the id used for the
        // lookup.
        String sniHostname = TunnelUtil.mkServerName(cloudDetails.cloudId);
        CloudSettings settings = new CloudSettings(apiUrl,
                                                   30_000, 1,
                                                   hostnameVerifier, clientCertificate, trustManager, null)
            .withSniHostname(sniHostname);
        try {
            // The client is closed once the key has been read or the login has failed.
            try (CloudClient client = cloudFactory.acquire(settings)) {
                Response<C4SessionDetails> response = client.loginMonitoring();
                List<String> apiKey = response.headers.get("X-VCAV-Auth");
                // A null header list and an empty one both count as no key.
                if (CollectionUtil.isNullOrEmpty(apiKey)) {
                    log.error("Unable to obtain apiKey for monitoring session to: {}", cloudDetails);
                    throw new RemoteAuthenticationFailureException();
                }
                return new MonitoringSession(apiKey.get(0));
            }
        } catch (NotFoundException | NotAuthenticatedException e) {
            throw new RemoteAuthenticationFailureException();
        }
    }

}
