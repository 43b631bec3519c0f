/*
 * Issues short-lived tokens of three types (inventory, destination, source) and checks tokens that
 * callers present against them. Each token is held in memory, keyed by its random secret, and a
 * task on the scheduler removes it after tokenTtl seconds. Callers receive the serialized form.
 * Validation runs only when the cloud paired with the current manager requires on-prem auth; it
 * then needs a known secret, this instance's UUID on the stored entry, and the type-specific
 * rules.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.common.onprem.OnPremTokenSerializer;
import com.vmware.h4.common.onprem.Token;
import com.vmware.h4.common.onprem.Token.TokenType;
import com.vmware.h4.replicator.api.exceptions.DisallowedCloudOperationsException;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;
import com.vmware.spring.security.RandomUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import static com.vmware.spring.security.session.SessionObfuscator.obfuscate;

/**
 * Issues on-prem tokens and keeps them for validation until they expire.
 */
@Component
@Profile("onprem")
public class OnPremTokenManager {

    private static final Logger log = LoggerFactory.getLogger(OnPremTokenManager.class);

    /**
     * A concurrent map is needed because the expiry task runs on the scheduler's thread while
     * creation and validation run on callers' threads.
     */
    protected final Map<String, TokenInfo> tokens = new ConcurrentHashMap<>();

    @Autowired
    protected ReplicatorSecurityHolder securityHolder;

    @Autowired
    protected OnPremTokenSerializer tokenSerializer;

    @Autowired
    protected CloudRepo cloudRepo;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected RandomUtil randomUtil;

    @Autowired
    protected ScheduledExecutorService healthCheckScheduler;

    /**
     * Seconds each token stays in the map; the default is 120 when the property is unset.
     */
    @Value("${on-prem.token.ttl:120}")
    protected int tokenTtl;

    /**
     * Inventory and destination tokens carry no vcId or vmIds; those fields stay null.
     */
    public String createInventoryToken() {
        TokenInfo token = new TokenInfo(TokenType.INVENTORY, runtimeConfig.instanceUuid(), randomUtil.randomString());
        return registerToken(token);
    }

    public String createDestinationToken() {
        TokenInfo token = new TokenInfo(TokenType.DST, runtimeConfig.instanceUuid(), randomUtil.randomString());
        return registerToken(token);
    }

    /**
     * A source token is scoped to one vCenter id and the listed VM ids, which validateSourceToken
     * checks.
     */
    public String createSourceToken(String vcId, List<String> vmIds) {
        TokenInfo token = new TokenInfo(TokenType.SRC, runtimeConfig.instanceUuid(), randomUtil.randomString(), vcId, vmIds);
        return registerToken(token);
    }

     public void validateInventoryToken(Optional<String> token) {
        validateToken(token, tokenInfo -> {
            if (tokenInfo.type != TokenType.INVENTORY) {
                log.error("The token {} is not meant for inventory browsing", obfuscate(tokenInfo.secret));
                throw new PermissionDeniedException();
            }
        });
    }

    public void validateDestinationToken(Optional<String> token) {
        validateToken(token, tokenInfo -> {
            if (tokenInfo.type != TokenType.DST) {
                log.error("Token {} is not meant for destination replications", obfuscate(tokenInfo.secret));
                throw new PermissionDeniedException();
            }
        });
    }

    public void validateSourceToken(Optional<String> token, String vcId, String vmId) {
        validateToken(token, tokenInfo -> {
            if (tokenInfo.type != TokenType.SRC) {
                log.error("Token {} is not meant for source replications", obfuscate(tokenInfo.secret));
                throw new PermissionDeniedException();
            }
            // The type check must come first: tokens of other types hold null vcId and vmIds, so
            // reaching this line with one of them would throw NullPointerException.
            if (!tokenInfo.vcId.equals(vcId)) {
                log.error("Token {} is not meant for vcId {}", obfuscate(tokenInfo.secret), vcId);
                throw new PermissionDeniedException();
            }
            if (!tokenInfo.vmIds.contains(vmId)) {
                log.error("Token {} is not meant for vmId {}", obfuscate(tokenInfo.secret), vmId);
                throw new PermissionDeniedException();
            }
        });
    }

    // Internals

    protected String registerToken(TokenInfo token) {
        // The entry is put before the expiry task is scheduled, so even a very short TTL cannot
        // run the removal before the put.
        tokens.put(token.secret, token);

        if (log.isTraceEnabled()) {
            log.trace("Created a new token {}", obfuscate(token.secret));
        }

        // In this class, only this task removes entries, so validation does not consume a token.
        // With TTL 120, a token created at t=0 passes every check until about t=120s and is
        // unknown afterwards.
        healthCheckScheduler.schedule(() -> {
            if (!(tokens.remove(token.secret) == null)) {
                log.debug("Auto expiring token {}", obfuscate(token.secret));
            } else if (log.isTraceEnabled()) {
                log.trace("Token {} has been already used.", obfuscate(token.secret));
            }
        }, tokenTtl, TimeUnit.SECONDS);

        // Validation later deserializes this form only to recover the secret.
        return tokenSerializer.serialize(token);
    }

    /**
     * TokenInfo is a Token plus the source-only scope; vcId and vmIds are null for inventory and
     * destination tokens.
     */
    private static class TokenInfo extends Token {
        public final String vcId;
        public final List<String> vmIds;

        public TokenInfo(TokenType type, UUID replicatorId, String secret) {
            this(type, replicatorId, secret, null, null);
        }

        public TokenInfo(TokenType type, UUID replicatorId, String secret, String vcId, List<String> vmIds) {
            super(type, replicatorId, secret);
            this.vcId = vcId;
            this.vmIds = vmIds;
        }
    }

    protected void validateToken(Optional<String> token, Consumer<TokenInfo> validator) {
        // The paired cloud is found by the manager id from the security holder; if there is no
        // such cloud, or it does not require on-prem auth, no check is made.
        Optional<CloudDetails> cloudDetails = cloudRepo.findById(securityHolder.getManagerId());

        // Tokens are only checked when the paired cloud requires on-prem authentication
        if (cloudDetails.isPresent() && cloudDetails.get().requireOnpremAuth) {
            if (!token.isPresent()) {
                throw new DisallowedCloudOperationsException();
            }

            // Only the secret is taken from the presented token; type, replicator id and scope are
            // then judged from the stored entry, not from what the caller sent.
            String secret = tokenSerializer.deserialize(token.get()).secret;
            TokenInfo tokenInfo = tokens.get(secret);
            // Expired tokens end up here too, because the expiry task has already removed them.
            if (tokenInfo == null) {
                log.error("Unknown token {}", obfuscate(secret));
                throw new PermissionDeniedException();
            }

            // The stored replicator id is compared with this instance's UUID as read at validation
            // time.
            if (!runtimeConfig.instanceUuid().equals(tokenInfo.replicatorId)) {
                log.error("The token {} does not match our instanceId", obfuscate(secret));
                throw new PermissionDeniedException();
            }

            // The type-specific rules run last, only for known tokens that belong to this
            // instance.
            validator.accept(tokenInfo);
        }
    }
}
