/*
 * Issues authentication challenges between this on-prem site and a registered cloud. Both public
 * methods look up the cloud by id, take the API key of its monitoring session and use it to open a
 * cloud client. createChallenge makes a random URL-safe token, registers it with the cloud and
 * keeps it in a local set for tokenTtl seconds, after which a task on the shared scheduler removes
 * it. getChallenge only asks the cloud about a token and does not read that set.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.common.api.V2CAuthChallenge;
import com.vmware.h4.replicator.api.exceptions.CloudNotFoundException;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.spring.security.RandomUtil;
import com.vmware.spring.security.session.SessionObfuscator;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("onprem")
public class CloudChallengeManager {

    private static final Logger log = LoggerFactory.getLogger(CloudChallengeManager.class);


    /**
     * A concurrent set, because request threads add tokens while scheduler tasks remove them.
     */
    protected final Set<String> tokens = ConcurrentHashMap.newKeySet();


    /**
     * Number of seconds a token stays in the set; 300 unless configured.
     */
    @Value( "${on-prem.challenge.ttl:300}" )
    protected int tokenTtl;

    @Autowired
    protected ScheduledExecutorService healthCheckScheduler;

    @Autowired
    protected CloudConnector cloudConnector;

    @Autowired
    protected MonitoringSessionService monitoringSessionService;

    @Autowired
    protected CloudRepo cloudRepo;

    @Autowired
    protected RandomUtil randomUtil;



    public V2CAuthChallenge createChallenge(UUID cloudId) {
        CloudDetails cloudDetails = cloudDetails(cloudId);
        String apiKey = monitoringSessionService.monitoringSession(cloudDetails.id).apiKey;
        try (CloudClient cloud = cloudConnector.acquire(cloudDetails, apiKey)) {
            String token = randomUtil.randomUrlEncodedString();
            if (log.isTraceEnabled()) {
                log.trace("Created a new token {}", SessionObfuscator.obfuscate(token));
            }
            V2CAuthChallenge challengeInfo = cloud.registerOnpremAuthToken(token);
            // The token is added only after the cloud has accepted it, so a failed registration
            // leaves nothing behind to expire.
            tokens.add(token);
            healthCheckScheduler.schedule(() -> {
                tokens.remove(token);
                log.debug("Auto expiring token {}", SessionObfuscator.obfuscate(token));
            }, tokenTtl, TimeUnit.SECONDS);
            return challengeInfo;
        }
    }

    public V2CAuthChallenge getChallenge(UUID cloudId, String token) {
        CloudDetails cloudDetails = cloudDetails(cloudId);
        String apiKey = monitoringSessionService.monitoringSession(cloudDetails.id).apiKey;
        try (CloudClient cloud = cloudConnector.acquire(cloudDetails, apiKey)) {
            return cloud.getOnpremAuthChallenge(token);
        }
    }

    protected CloudDetails cloudDetails(UUID cloudId) {
        // An unknown id fails at once with CloudNotFoundException, before any session or client is
        // requested.
        return cloudRepo.findById(cloudId).orElseThrow(() -> new CloudNotFoundException(cloudId.toString()));
    }

}
