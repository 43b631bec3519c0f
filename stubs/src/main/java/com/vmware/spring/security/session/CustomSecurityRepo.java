// Stand-in for the security add-on's CustomSecurityRepo: keeps the signed-in sessions in memory, keyed by the
// token a login answers in the X-VCAV-Auth header, and restores the security context of each request that
// sends that token (header, or cookie of the same name). Sessions end after sessionTimeout ms without use or maxAge ms after login.
package com.vmware.spring.security.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpRequestResponseHolder;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class CustomSecurityRepo implements SecurityContextRepository {
    private static final Logger log = LoggerFactory.getLogger(CustomSecurityRepo.class);

    public static final String AUTH_HEADER = "X-VCAV-Auth";

    /** Request attribute under which a successful login leaves its new session token. */
    public static final String SESSION_TOKEN_ATTRIBUTE = "__session_token";

    /** Login requests: POST /sessions. */
    public static final RequestMatcher LOGIN_MATCHER = new AntPathRequestMatcher("/sessions", "POST");

    public final long sessionTimeout;
    public final long maxAge;

    private final Consumer<String> logoutCleanup;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public CustomSecurityRepo(ScheduledExecutorService executor, long sessionTimeout, long maxAge) {
        this(executor, sessionTimeout, maxAge, token -> {
        });
    }

    public CustomSecurityRepo(ScheduledExecutorService executor, long sessionTimeout, long maxAge,
                              Consumer<String> logoutCleanup) {
        this.sessionTimeout = sessionTimeout;
        this.maxAge = maxAge;
        this.logoutCleanup = logoutCleanup;
        if (executor != null) {
            long period = Math.max(1000, Math.min(sessionTimeout, 60_000));
            executor.scheduleWithFixedDelay(this::expireSessions, period, period, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public SecurityContext loadContext(HttpRequestResponseHolder holder) {
        String token = token(holder.getRequest());
        Session session = token == null ? null : sessions.get(token);
        if (session != null && !session.isExpired(System.currentTimeMillis())) {
            session.lastAccess = System.currentTimeMillis();
            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(session.authentication);
            return context;
        }
        if (session != null) {
            remove(token);
        }
        return SecurityContextHolder.createEmptyContext();
    }

    /** Stores the context of a new login (token in the request attribute) or of a known session. */
    @Override
    public void saveContext(SecurityContext context, HttpServletRequest request, HttpServletResponse response) {
        Authentication auth = context.getAuthentication();
        if (auth == null || !auth.isAuthenticated()) {
            return;
        }
        Object newToken = request.getAttribute(SESSION_TOKEN_ATTRIBUTE);
        if (newToken != null) {
            sessions.put(newToken.toString(), new Session(auth));
            return;
        }
        String token = token(request);
        Session session = token == null ? null : sessions.get(token);
        if (session != null) {
            session.authentication = auth;
        }
    }

    @Override
    public boolean containsContext(HttpServletRequest request) {
        String token = token(request);
        return token != null && sessions.containsKey(token);
    }

    /** Ends the session of the request (logout). */
    public void forgetSession(HttpServletRequest request) {
        String token = token(request);
        if (token != null) {
            remove(token);
        }
    }

    /** Keeps a session alive for work the service does on its behalf (e.g. running tasks). */
    public void touchInternalAccess(String token) {
        Session session = sessions.get(token);
        if (session != null) {
            session.lastAccess = System.currentTimeMillis();
        }
    }

    /** The session token of a request: the X-VCAV-Auth header, or else the cookie of that name. */
    public static String token(HttpServletRequest request) {
        String token = request.getHeader(AUTH_HEADER);
        if (token == null && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (AUTH_HEADER.equals(cookie.getName())) {
                    token = cookie.getValue();
                }
            }
        }
        return token;
    }

    protected void expireSessions() {
        long now = System.currentTimeMillis();
        sessions.entrySet().stream().filter(e -> e.getValue().isExpired(now)).map(Map.Entry::getKey)
                .forEach(this::remove);
    }

    private void remove(String token) {
        if (sessions.remove(token) != null) {
            log.debug("Session {} ended", SessionObfuscator.obfuscate(token));
            try {
                logoutCleanup.accept(token);
            } catch (RuntimeException e) {
                log.warn("Session cleanup failed", e);
            }
        }
    }

    private class Session {
        final long created = System.currentTimeMillis();
        volatile long lastAccess = created;
        volatile Authentication authentication;

        Session(Authentication authentication) {
            this.authentication = authentication;
        }

        boolean isExpired(long now) {
            return now - lastAccess > sessionTimeout || now - created > maxAge;
        }
    }
}
