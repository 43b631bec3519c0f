/*
 * Tracks short-lived challenge tokens that link an on-prem peer's org to a cloud session. A peer
 * registers a token, which expires after tokenTtl seconds unless it is rejected first. A user of
 * the same org then accepts it, binding the current session id, or rejects it, removing it.
 * getChallengeInfo lets either side read the plugin address and the bound session. All state lives
 * in a concurrent in-memory map, and every access first checks that the token exists and belongs
 * to the caller's org.
 */
package com.vmware.h4.cloud.service;

import static com.vmware.spring.security.session.SessionObfuscator.obfuscate;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.cloud.peer.PeerUserDetails;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.session.SessionHolder;
import com.vmware.h4.common.api.V2CAuthChallenge;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OnpremChallengeManager {
   private static final Logger log = LoggerFactory.getLogger(OnpremChallengeManager.class);

   protected final Map<String, ChallengeInfo> challenges = new ConcurrentHashMap<>();

   @Autowired
   protected C4SecurityHolder securityHolder;

   @Autowired
   protected ScheduledExecutorService c4Scheduler;

   @Autowired
   protected VcloudUiPluginInstaller vcloudUiPluginInstaller;

   /**
    * Seconds a registered token lives; defaults to 300.
    */
   @Value("${on-prem.challenge.ttl:300}")
   protected int tokenTtl;

   public V2CAuthChallenge registerToken(String token) {
      PeerUserDetails peerUserDetails = securityHolder.getPeerUserDetails();
      // Registering an existing token again replaces its entry and drops any accepted session, and
      // the earlier expiry task then also removes the new entry.
      challenges.put(token, new ChallengeInfo(token, peerUserDetails.org, null));
      // The expiry task removes the token whether or not it was accepted; it only logs whether the
      // token was still present.
      c4Scheduler.schedule(() -> {
         if (challenges.remove(token) == null) {
            if (log.isTraceEnabled()) {
               log.trace("Token {} has been already removed.", obfuscate(token));
            }
         } else {
            log.debug("Auto expiring token {}", obfuscate(token));
         }
      }, tokenTtl, TimeUnit.SECONDS);

      return new V2CAuthChallenge(token, vcloudUiPluginInstaller.buildPluginAddress(peerUserDetails.org), null);
   }

   public void acceptToken(String token) {
      // compute runs the checks and the update atomically for the key, so two concurrent accepts
      // cannot both succeed. An unknown token throws inside compute and leaves the map unchanged.
      challenges.compute(token, (unused, challengeInfo) -> {
         performBasicSecurityChecks(token, challengeInfo);
         // A token can be accepted once; a second accept is denied, even from the same session.
         if (challengeInfo.c4SessionId != null) {
            log.error("Token {} has been already accepted", obfuscate(token));
            throw new PermissionDeniedException();
         }

         if (log.isTraceEnabled()) {
            log.trace("Token {} for org {} has been accepted", obfuscate(token), challengeInfo.org);
         }

         return challengeInfo.withC4SessionId(SessionHolder.get());
      });
   }

   public void rejectToken(String token) {
      // Returning null from compute removes the token, and an already accepted token cannot be
      // rejected.
      challenges.compute(token, (unused, challengeInfo) -> {
         performBasicSecurityChecks(token, challengeInfo);
         if (challengeInfo.c4SessionId != null) {
            log.error("Token {} has been already accepted", obfuscate(token));
            throw new PermissionDeniedException();
         }

         if (log.isTraceEnabled()) {
            log.trace("Token {} for org {} has been rejected", obfuscate(token), challengeInfo.org);
         }

         return null;
      });
   }

   public V2CAuthChallenge getChallengeInfo(String token) {
      // Read without compute, so the result can miss a concurrent accept; c4SessionId stays null
      // until the token is accepted.
      ChallengeInfo challengeInfo = challenges.get(token);
      performBasicSecurityChecks(token, challengeInfo);
      return new V2CAuthChallenge(token,
            vcloudUiPluginInstaller.buildPluginAddress(challengeInfo.org), challengeInfo.c4SessionId);
   }

   /**
    * Unknown tokens and org mismatches both give PermissionDeniedException. Orgs compare
    * case-insensitively: org for peer callers, the user's org otherwise.
    */
   private void performBasicSecurityChecks(String token, ChallengeInfo challengeInfo) {
      if (challengeInfo == null) {
         log.error("Unknown token {}", obfuscate(token));
         throw new PermissionDeniedException();
      }

      String currentOrg;
      if (securityHolder.isPeer()) {
         currentOrg = securityHolder.getPeerUserDetails().org;
      } else {
         currentOrg = securityHolder.getUserDetails().org;
      }
      if (!challengeInfo.org.equalsIgnoreCase(currentOrg)) {
         log.error("User from {} can not accept token {} that belongs to {}", currentOrg, obfuscate(token), challengeInfo.org);
         throw new PermissionDeniedException();
      }
   }

   /**
    * Immutable: acceptance stores a copy made by withC4SessionId instead of changing the stored
    * instance.
    */
   private static class ChallengeInfo {
      public final String onpremToken;
      public final String org;
      public final String c4SessionId;

      public ChallengeInfo(String onpremToken, String org, String c4SessionId) {
         this.onpremToken = onpremToken;
         this.org = org;
         this.c4SessionId = c4SessionId;
      }

      public ChallengeInfo withC4SessionId(String sessionId) {
         return new ChallengeInfo(onpremToken, org, sessionId);
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (!(o instanceof ChallengeInfo)) return false;
         ChallengeInfo that = (ChallengeInfo) o;
         return Objects.equals(onpremToken, that.onpremToken) &&
               Objects.equals(org, that.org) &&
               Objects.equals(c4SessionId, that.c4SessionId);
      }

      @Override
      public int hashCode() {
         return Objects.hash(onpremToken, org, c4SessionId);
      }
   }
}
