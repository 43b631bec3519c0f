/*
 * Keeps an in-memory map from each session id to a map of site id to the vCD session authenticated
 * at that site, adding or removing one site at a time. Each per-session map is immutable and is
 * replaced as a whole inside compute or computeIfPresent. Updates to one session are therefore
 * atomic, and readers never see a half-changed map. Lookups that miss throw
 * NotAuthenticatedException, while removals that miss only log.
 */
package com.vmware.h4.cloud.session;

import com.vmware.h4.cloud.api.model.AuthenticatedSiteDetails;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.spring.security.session.SessionObfuscator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SessionRepo {
    private static final Logger log = LoggerFactory.getLogger(SessionRepo.class);

    /**
     * Values are never changed in place; writers swap in a new unmodifiable copy.
     */
    protected final ConcurrentHashMap<String, Map<String, VcdSession>> sessions = new ConcurrentHashMap<>();

    /**
     * Copy-on-write: for example, extending s1 with site A and then site B yields {A, B}, and
     * extending A again replaces its entry. Returns the new map so callers can read it without a
     * second lookup.
     */
    public Map<String, VcdSession> extend(String sessionId, String siteId, VcdSession session) {
        return sessions.compute(sessionId, (key, currMap) -> {
            Map<String, VcdSession> newMap = (currMap == null) ? new HashMap<>() : new HashMap<>(currMap);
            newMap.put(siteId, session);
            return Collections.unmodifiableMap(newMap);
        });
    }

    /**
     * Scans every session for an entry at this site that equals the given one, then removes each
     * match through the per-session shrink. That method checks again under the map lock, so an
     * entry changed between the scan and the removal is left alone.
     */
    public void shrink(String siteId, VcdSession session) {
        Set<String> affectedSessionIds = new HashSet<>();

        for (Map.Entry<String, Map<String, VcdSession>> entry : sessions.entrySet()) {
            VcdSession existingAuth = entry.getValue().get(siteId);
            if (existingAuth != null && existingAuth.equals(session)) {
                affectedSessionIds.add(entry.getKey());
            }
        }

        log.debug("Removing extensions to site {} for sessions {}",
                siteId, affectedSessionIds.stream().map(s -> SessionObfuscator.obfuscate(s)).collect(Collectors.toSet()));

        for (String affectedSessionId : affectedSessionIds) {
            shrink(affectedSessionId, siteId, session);
        }
    }

    /**
     * Removes the site only if its entry equals vcdSession. A missing site or a different session,
     * e.g. one with a newer token, leaves the map unchanged and logs a warning. Removing the last
     * site leaves an empty map, not a missing session.
     */
    public void shrink(String sessionId, String siteId, VcdSession vcdSession) {
        Map<String, VcdSession> updatedMap = sessions.computeIfPresent(sessionId, (key, currMap) -> {
            VcdSession session = currMap.get(siteId);
            if (session == null) {
                log.warn("Session: {} has no vCD session for site: {}", SessionObfuscator.obfuscate(sessionId), siteId);
                return currMap;
            }

            if (!session.equals(vcdSession)) {
                log.warn("Session: {}, site: {}, vCD session: {} mismatch!", SessionObfuscator.obfuscate(sessionId), siteId, vcdSession);
                return currMap;
            }

            Map<String, VcdSession> newMap = new HashMap<>(currMap);
            newMap.remove(siteId);

            return Collections.unmodifiableMap(newMap);
        });

        // computeIfPresent returns null only when the session id was absent.
        if (updatedMap == null) {
            log.warn("No such session: {}", SessionObfuscator.obfuscate(sessionId));
        }
    }

    public void logoutCleanup(String sessionId) {
        log.debug("Logout cleanup of extensions for session {}", SessionObfuscator.obfuscate(sessionId));
        // Drops the entries for every site of this session at once.
        sessions.remove(sessionId);
    }

    public VcdSession getSession(String sessionId, String siteId) {
        Map<String, VcdSession> vcdSessionMap = sessions.get(sessionId);
        if (vcdSessionMap == null) {
            log.error("No such session: {}", SessionObfuscator.obfuscate(sessionId));
            throw new NotAuthenticatedException();
        }

        VcdSession session = vcdSessionMap.get(siteId);
        if (session == null) {
            log.error("Session: {} has no vCD session for site: {}", SessionObfuscator.obfuscate(sessionId), siteId);
            throw new NotAuthenticatedException();
        }

        return session;
    }

    public Set<AuthenticatedSiteDetails> getAuthenticatedSites(String sessionId) {
        return getAuthenticatedSites(sessions.get(sessionId));
    }

    /**
     * A null map, e.g. from an unknown session id, yields an empty set rather than an error.
     */
    public Set<AuthenticatedSiteDetails> getAuthenticatedSites(Map<String, VcdSession> vcdSessionMap) {
        return vcdSessionMap == null
                ? Collections.emptySet()
                : vcdSessionMap.entrySet()
                .stream()
                .map(e -> new AuthenticatedSiteDetails(e.getKey(), e.getValue().org))
                .collect(Collectors.toSet());
    }

    public Collection<Map<String, VcdSession>> getSessions() {
        return Collections.unmodifiableCollection(sessions.values());
    }
}
