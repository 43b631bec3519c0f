/*
 * Periodically verifies the credentials behind cached vCD sessions and removes sessions from the
 * repo once they are found invalid or stay unconfirmed past a retention period. On context
 * refresh, a fixed-delay task runs checkSessions. That method groups repo sessions by site, starts
 * a bulk verification task on each remote site, and verifies local-site sessions synchronously. It
 * then waits on each remote task in turn. All outcomes feed evictionCandidates, a per-site map
 * from session to eviction deadline that persists between passes. evictAll, which runs last,
 * removes every candidate whose deadline has passed.
 */
package com.vmware.h4.cloud.session;

import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.client.CloudTaskPoller;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.api.BulkCredsVerificationRequest;
import com.vmware.h4.cloud.peer.api.CredentialsState;
import com.vmware.h4.cloud.peer.api.PeerCookie;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.exceptions.common.SiteNotFoundException;
import com.vmware.task.rest.client.TaskMonitorService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Provides periodic background checks on vCD sessions.
 */
@Service
public class VcloudSessionHealthCheckingService {

   private static final Logger log = LoggerFactory.getLogger(VcloudSessionHealthCheckingService.class);

   /**
    * Eviction deadline for sessions reported as invalid; such a session is evicted on the next pass.
    */
   private static final long FORCE_EVICTION = -1;

   /**
    * An anonymous subclass keeps the full generic type, so the poller can deserialize the remote
    * task result as a set of PeerCookie.
    */
   private static final TypeReference<C4ApiTask<Set<PeerCookie>>> TASK_OF_LIST_OF_CREDS_VERIFY_RES =
           new TypeReference<C4ApiTask<Set<PeerCookie>>>(){};

   @Autowired
   protected TaskMonitorService peerTaskMonitorService;

   @Autowired
   protected PeerConnector peerConnector;

   @Autowired
   protected SessionRepo sessionRepo;

   @Autowired
   protected CredentialsVerificationService credentialsVerificationService;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   /**
    * Added to the current time to form the deadline for UNKNOWN results and failed checks; the
    * default of 1800000 ms is 30 minutes.
    */
   @Value("${session.healthcheck.retention.period:1800000}")
   private long retentionPeriod;

   @Autowired
   @Qualifier("healthCheckScheduler")
   private ScheduledExecutorService scheduler;

   /**
    * Used as both the initial delay and the gap between the end of one pass and the start of the
    * next.
    */
   @Value("${session.healthcheck.delay:30000}")
   private long delay;

   /**
    * Passed as the final argument to waitForTask for each remote verification task.
    */
   @Value("${session.healthcheck.task.timeout:60000}")
   private long taskTimeout;

   private final CloudTaskPoller taskPoller = new CloudTaskPoller();
   /**
    * Maps site to a per-site ConcurrentHashMap of session to deadline. The per-site map is created
    * before any mark for that site and is kept across passes, so deadlines can expire on later
    * passes.
    */
   private final Map<String, Map<VcdSession, Long>> evictionCandidates = new HashMap<>();

   @EventListener(ContextRefreshedEvent.class)
   public void scheduleSessionsHealthChecks() {
      // A negative setting is replaced by 30 minutes, so deadlines built from it are never earlier
      // than the time they are set.
      if (retentionPeriod < 0)
         retentionPeriod = 30 * 60 * 1000; // 30 min
      scheduler.scheduleWithFixedDelay(() -> {
         // Catching here matters: with scheduleWithFixedDelay, an exception escaping the task
         // suppresses all later runs.
         try {
            checkSessions();
         } catch (Exception e) {
            log.warn("Unexpected exception during session health checking", e);
         }
      }, delay, delay, TimeUnit.MILLISECONDS);
   }

   public void checkSessions() {
      log.debug("Initiating vCD sessions health check.");
      Collection<Map<String, VcdSession>> sessions = sessionRepo.getSessions();
      // Flattens the repo's maps and merges sessions per site. For example, {A:s1} and {A:s2,
      // B:s3} become {A:{s1,s2}, B:{s3}}.
      Map<String, Set<VcdSession>> sessionsForSites =
              sessions.stream()
                      .flatMap(m -> m.entrySet().stream())
                      .collect(toMap(Entry::getKey, this::valueToSet, this::mergeSets));
      // The local site is taken out so it is not sent a remote request; remove returns null when
      // the site has no sessions, hence the null check below.
      Set<VcdSession> localSessions = sessionsForSites.remove(runtimeConfig.localSite());
      Map<String, UUID> tasks = new HashMap<>();
      for (Entry<String, Set<VcdSession>> sessionsForSite : sessionsForSites.entrySet()) {
         // Only sites whose request was accepted yield a task id. Sites that were missing or whose
         // request failed were already handled inside validateRemoteSessions.
         validateRemoteSessions(sessionsForSite.getKey(), sessionsForSite.getValue())
                 .ifPresent(c -> tasks.put(sessionsForSite.getKey(), c));
      }
      if (localSessions != null && !localSessions.isEmpty()) {
         validateLocalSessions(localSessions);
      }
      // All remote requests were submitted before this loop and before the local check, so remote
      // tasks can progress while earlier ones are awaited.
      try (SystemSession unused = new SystemSession()) {
         for (Map.Entry<String, UUID> task : tasks.entrySet()) {
            try (PeerClient client = peerConnector.acquire(task.getKey())) {
               // Uses a no-op progress callback; only the final task state and result are read.
               C4ApiTask<Set<PeerCookie>> remoteTask =
                       taskPoller.waitForTask(client.task, task.getKey(), task.getValue(), t -> {
                       }, client.monitoringHeaders(), TASK_OF_LIST_OF_CREDS_VERIFY_RES, 100, taskTimeout);

               if (remoteTask.isSucceeded()) {
                  onCredentialsVerified(task.getKey(), sessionsForSites.get(task.getKey()), remoteTask.getResult());
               } else {
                  // A task that did not succeed gets retention deadlines rather than forced
                  // eviction, since its sessions' state is not known.
                  bulkMarkEvictionCandidates(task.getKey(), sessionsForSites.get(task.getKey()));
               }
            } catch (Exception e) {
               log.warn("Exception occurred while waiting for credentials checks on site {} to finish", task.getKey(), e);
               log.warn("Marking all vCD sessions for site {} as eviction candidates", task.getKey());
               bulkMarkEvictionCandidates(task.getKey(), sessionsForSites.get(task.getKey()));
            }
         }
      }
      // Runs even when no tasks were started, so deadlines set on earlier passes still expire.
      evictAll();
   }

   /**
    * Returns the remote task id, or empty when there are no sessions, the site is missing, or the
    * request fails.
    */
   private Optional<UUID> validateRemoteSessions(String site, Set<VcdSession> sessions) {
      if (sessions.isEmpty()) {
         return Optional.empty();
      }
      log.debug("Validating sessions for site {}", site);
      // The site map must exist first, because onCredentialsVerified and
      // bulkMarkEvictionCandidates look it up with get and use it directly.
      evictionCandidates.putIfAbsent(site, new ConcurrentHashMap<>());
      Optional<UUID> optional;
      try (SystemSession unused = new SystemSession()) {
         try (PeerClient client = peerConnector.acquire(site)) {
            C4ApiTask<Set<PeerCookie>> task =
                    client.bulkVerifyCredentials(new BulkCredsVerificationRequest(sessions.stream()
                                                                                          .map(s -> new PeerCookie(s.accessToken, s.org))
                                                                                          .collect(toSet())));
            optional = of(task.id);
         } catch (SiteNotFoundException e) {
            log.warn("Remote site {} was not found, forcing eviction of the sessions", site);
            // A missing site is treated as every session being INVALID, so its sessions are
            // evicted by evictAll in this same pass.
            onCredentialsVerified(site, sessions, sessions.stream()
                                                          .map(s -> new PeerCookie(s.accessToken, CredentialsState.INVALID, s.org))
                                                          .collect(toSet()));
            return empty();
         } catch (Exception e) {
            log.warn("Exception occurred while requesting credentials checks on site {}", site, e);
            log.warn("Marking all vCD sessions for site {} as eviction candidates", site);
            bulkMarkEvictionCandidates(site, sessions);
            return empty();
         }
      }
      return optional;
   }

   /**
    * The local site needs no task polling: credentialsVerificationService returns the results
    * directly, and they are applied at once.
    */
   private void validateLocalSessions(Set<VcdSession> sessions) {
         evictionCandidates.putIfAbsent(runtimeConfig.localSite(), new ConcurrentHashMap<>());
         onCredentialsVerified(runtimeConfig.localSite(), sessions, credentialsVerificationService.bulkVerifyCredentials(
                 sessions.stream()
                         .map(c -> new PeerCookie(c.accessToken, c.org))
                         .collect(toSet())
         ));
   }

   /**
    * VALID clears a mark. UNKNOWN uses putIfAbsent, so a repeated UNKNOWN keeps the first deadline
    * instead of extending it. INVALID always overwrites any mark with FORCE_EVICTION.
    */
   private void onCredentialsVerified(String site, Set<VcdSession> requestedSessions, Set<PeerCookie> results) {
      // Results are matched to sessions by access token. toMap throws IllegalStateException if two
      // results share a token.
      Map<String, CredentialsState> resultsMap =
              results.stream().collect(toMap(e -> e.accessToken, e -> e.state));
      long deadline = System.currentTimeMillis() + retentionPeriod;
      Map<VcdSession, Long> evictionCandidatesForSite = evictionCandidates.get(site);
      for (VcdSession session : requestedSessions) {
         // Each requested session needs a result for its token; a missing entry makes get return
         // null, and switching on null throws NullPointerException.
         switch (resultsMap.get(session.accessToken)) {
            case VALID:
               evictionCandidatesForSite.remove(session);
               break;
            case UNKNOWN:
               log.debug("The state of session {} for site {} is unknown", session, site);
               evictionCandidatesForSite.putIfAbsent(session, deadline);
               break;
            case INVALID:
               evictionCandidatesForSite.put(session, FORCE_EVICTION);
               break;
         }
      }
   }

   /**
    * putIfAbsent keeps any existing mark. Repeated failures therefore do not push a deadline out,
    * and a FORCE_EVICTION mark stays. For example, with the default retention, a failure at t=0
    * sets 1800000; if every later pass also fails, eviction happens on the first pass at or after
    * that time.
    */
   private void bulkMarkEvictionCandidates(String site, Set<VcdSession> sessions) {
      Map<VcdSession, Long> evictionCandidatesForSite = evictionCandidates.get(site);
      long deadline = System.currentTimeMillis() + retentionPeriod;
      sessions.forEach(c -> evictionCandidatesForSite.putIfAbsent(c, deadline));
   }

   private void evictAll() {
      for (Entry<String, Map<VcdSession, Long>> entry : evictionCandidates.entrySet()) {
         String site = entry.getKey();
         long current = System.currentTimeMillis();
         Map<VcdSession, Long> evictionCandidatesForSite = entry.getValue();
         // Iterates over a copy so that entries can be removed from the live map inside the loop.
         Map<VcdSession, Long> _evictionCandidatesForSite = new HashMap<>(evictionCandidatesForSite);
         for (Entry<VcdSession, Long> evictionCandidate : _evictionCandidatesForSite.entrySet()) {
            // A reached deadline shrinks the session out of the repo and drops its mark. Sessions
            // later confirmed VALID were already unmarked by onCredentialsVerified.
            if (current >= evictionCandidate.getValue()) {
               sessionRepo.shrink(site, evictionCandidate.getKey());
               evictionCandidatesForSite.remove(evictionCandidate.getKey());
            }
         }
      }
   }

   /**
    * Returns a mutable HashSet so mergeSets can add into it in place when a site appears in
    * several repo maps.
    */
   private Set<VcdSession> valueToSet(Map.Entry<?, VcdSession> entry) {
      Set<VcdSession> result = new HashSet<>();
      result.add(entry.getValue());
      return result;
   }

   private <T> Set<T> mergeSets(Set<T> s1, Set<T> s2) {
      s1.addAll(s2);
      return s1;
   }

}
