/*
 * Keeps cross-site authentication challenges in an in-memory map keyed by a random token. A peer
 * caller opens a challenge for an org, which is tied to the caller's site and auto-expires after
 * tokenTtl seconds. A user of that org then accepts it, which copies the credentials of their
 * local-site session into it, or rejects it, which removes it. A peer from the same site reads it
 * back through getInternalAuthChallenge. On the other side, createAuthChallenge and
 * getAuthChallenge call a peer site under a system session, and once a JWT is present they extend
 * the user's session for that site.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.cloud.api.model.C2CAuthChallenge;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.PeerUserDetails;
import com.vmware.h4.cloud.peer.api.C2CInternalAuthChallenge;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.session.SessionHolder;
import com.vmware.h4.cloud.session.SessionRepo;
import com.vmware.h4.cloud.session.SessionService;
import com.vmware.h4.cloud.session.VcdSession;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.spring.security.RandomUtil;
import com.vmware.spring.security.session.SessionObfuscator;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class C2CAuthChallengeService {
   private final static Logger log = LoggerFactory.getLogger(C2CAuthChallengeService.class);

   /**
    * Exists only in memory, so challenges do not survive a restart; compute makes the check and
    * update for each token atomic.
    */
   private final Map<String, ChallengeInfo> challenges = new ConcurrentHashMap<>();

   @Autowired
   protected RandomUtil randomUtil;

   @Autowired
   protected C4SecurityHolder securityHolder;

   @Autowired
   protected VcloudUiPluginInstaller vcloudUiPluginInstaller;

   @Autowired
   protected ScheduledExecutorService c4Scheduler;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected SessionService sessionService;

   @Autowired
   protected SessionRepo sessionRepo;

   @Autowired
   protected PeerConnector peerConnector;

   /**
    * In seconds, 300 by default; it is used as the delay of the expiry task.
    */
   @Value("${c2c.challenge.ttl:300}")
   protected int tokenTtl;

   /**
    * Public challenge flow
    */

   // In the remote site
   public C2CInternalAuthChallenge beginChallenge(String org) {
      final String token = randomUtil.randomUrlEncodedString();
      if (log.isTraceEnabled()) {
         log.trace("Created a new token {} for {}",
                 SessionObfuscator.obfuscate(token),
                 securityHolder.getPrincipal());
      }
      // getPeerUserDetails requires a peer caller; the caller's site becomes remoteSite, and the
      // credentials stay null until acceptance.
      challenges.put(token, new ChallengeInfo(token, org, securityHolder.getPeerUserDetails().peerSite, null, null));

      // Runs once after the TTL and removes the token whether or not it was accepted; a null from
      // remove means it was rejected or removed earlier.
      c4Scheduler.schedule(() -> {
         // Expire if not accepted within the configured TTL
         if (challenges.remove(token) == null) {
            if (log.isTraceEnabled()) {
               log.trace("Token {} has been already removed.", SessionObfuscator.obfuscate(token));
            }
         } else {
            log.debug("Auto expiring token {}", SessionObfuscator.obfuscate(token));
         }
      }, tokenTtl, TimeUnit.SECONDS);
      return new C2CInternalAuthChallenge(token, vcloudUiPluginInstaller.buildPluginAddress(org), org, null, null);
   }

   // In the local (user-facing site)
   public void acceptToken(final String token) {
      // An exception thrown in the remapping function leaves the entry unchanged and reaches the
      // caller.
      challenges.compute(token, (unused, challengeInfo) -> {
         performBasicSecurityChecks(token, challengeInfo);

         // A set accessToken marks acceptance, so a token can be accepted only once.
         if (challengeInfo.accessToken != null) {
            log.error("Token {} has been already accepted", SessionObfuscator.obfuscate(token));
            throw new PermissionDeniedException();
         }

         if (log.isTraceEnabled()) {
            log.trace("Token {} for org {} has been accepted", SessionObfuscator.obfuscate(token), challengeInfo.localOrg);
         }

         String localSite = runtimeConfig.localSite();
         // Uses the caller's current session for the local site; withCredentials replaces localOrg
         // with that session's org.
         VcdSession vcdSession = sessionRepo.getSession(SessionHolder.get(), localSite);

         return challengeInfo.withCredentials(vcdSession);
      });
   }

   // In the local (user-facing site)
   public void rejectToken(final String token) {
      // Returning null from compute deletes the entry; an already accepted token cannot be
      // rejected and stays until it expires.
      challenges.compute(token, (unused, challengeInfo) -> {
         performBasicSecurityChecks(token, challengeInfo);

         if (challengeInfo.accessToken != null) {
            log.error("Token {} has been already accepted", SessionObfuscator.obfuscate(token));
            throw new PermissionDeniedException();
         }

         if (log.isTraceEnabled()) {
            log.trace("Token {} for org {} has been rejected", SessionObfuscator.obfuscate(token), challengeInfo.localOrg);
         }

         // Remove the token
         return null;
      });
   }

   public C2CAuthChallenge createAuthChallenge(String site, String org) {
      // Resources close in reverse order, so the peer client closes before the system session
      // ends.
      try (SystemSession ignored = new SystemSession();
           PeerClient client = peerConnector.acquire(site)) {
         final C2CInternalAuthChallenge challenge = client.beginAuthChallenge(org);
         return new C2CAuthChallenge(challenge.token, challenge.pluginAddress, false);
      }
   }

   public C2CAuthChallenge getAuthChallenge(String site, String token) {
      try (SystemSession ignored = new SystemSession();
           PeerClient client = peerConnector.acquire(site)) {
         final C2CInternalAuthChallenge challenge = client.getAuthChallenge(token);
         final C2CAuthChallenge c2cAuthChallenge = new C2CAuthChallenge(token, challenge.pluginAddress,
                 StringUtils.isNotBlank(challenge.jwt));
         if (c2cAuthChallenge.accepted) {
            // Runs on every call that finds the challenge accepted, so repeated polling extends
            // the session each time.
            sessionService.extend(SessionHolder.get(), site, new VcdSession(challenge.user, challenge.org, challenge.jwt));
         }
         return c2cAuthChallenge;
      }
   }

   /**
    * Peer site- only API
    */

   // In the local (user-facing) site
   public C2CInternalAuthChallenge getInternalAuthChallenge(String token) {

      // Read without removal, so it can be fetched again until the expiry task removes it.
      ChallengeInfo challengeInfo = challenges.get(token);

      performBasicSecurityChecks(token, challengeInfo);

      return new C2CInternalAuthChallenge(token,
              vcloudUiPluginInstaller.buildPluginAddress(challengeInfo.localOrg),
              challengeInfo.localOrg, challengeInfo.accessToken, challengeInfo.user);
   }

   /**
    * Local utils.
    */

   private void performBasicSecurityChecks(String token, ChallengeInfo challengeInfo) {
      // Three checks, each ending in PermissionDeniedException: the token must exist, a non-peer
      // caller's org must equal localOrg ignoring case, and a peer caller must come from the site
      // that began the challenge.
      if (challengeInfo == null) {
         log.error("Unknown token {}", SessionObfuscator.obfuscate(token));
         throw new PermissionDeniedException();
      }

      if (!securityHolder.isPeer() && !securityHolder.getUserDetails().org.equalsIgnoreCase(challengeInfo.localOrg)) {
         log.warn("{} is trying to access token {} for {}?",
                 securityHolder.getUserDetails().org,
                 SessionObfuscator.obfuscate(token),
                 challengeInfo.localOrg);
         throw new PermissionDeniedException();
      }

      if (securityHolder.isPeer() && !securityHolder.getPeerUserDetails().peerSite.equals(challengeInfo.remoteSite)) {
         final PeerUserDetails peerUserDetails = securityHolder.getPeerUserDetails();
         log.warn("{}@{} from {} is trying to access token {} for {}?",
                 peerUserDetails.peerUser,
                 peerUserDetails.peerOrg,
                 peerUserDetails.peerSite,
                 SessionObfuscator.obfuscate(token),
                 challengeInfo.localOrg);
         throw new PermissionDeniedException();
      }
   }

   /**
    * Immutable; withCredentials returns a new copy, which lets compute swap the value in one
    * atomic step.
    */
   private static class ChallengeInfo {
      public final String challenge;
      public final String localOrg;
      public final String remoteSite;
      public final String accessToken;
      public final String user;

      public ChallengeInfo(String challenge, String localOrg, String remoteSite, String accessToken, String user) {
         this.challenge = challenge;
         this.localOrg = localOrg;
         this.remoteSite = remoteSite;
         this.accessToken = accessToken;
         this.user = user;
      }

      public ChallengeInfo withCredentials(VcdSession vcdSession) {
         return new ChallengeInfo(challenge, vcdSession.org, remoteSite, vcdSession.accessToken, vcdSession.user);
      }

      /**
       * equals and hashCode cover all five fields, including the credentials.
       */
      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (!(o instanceof ChallengeInfo)) return false;
         ChallengeInfo that = (ChallengeInfo) o;
         return Objects.equals(challenge, that.challenge) &&
                 Objects.equals(localOrg, that.localOrg) &&
                 Objects.equals(remoteSite, that.remoteSite) &&
                 Objects.equals(accessToken, that.accessToken) &&
                 Objects.equals(user, that.user);
      }

      @Override
      public int hashCode() {
         return Objects.hash(challenge, localOrg, remoteSite, accessToken, user);
      }
   }
}
