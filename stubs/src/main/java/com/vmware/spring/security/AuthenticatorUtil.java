// Stand-in for the security add-on's AuthenticatorUtil: after a login, keeps the session token answered in the
// X-VCAV-Auth header with the client, so that its later calls belong to that session. The token is kept as a
// cookie of the same name for the client's host (CustomSecurityRepo reads the header or that cookie). The API
// version the answer's Content-Type names (h4-v4.7+json) becomes the returned client's apiVersion ("4.7").
package com.vmware.spring.security;

import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.json.RestClient;
import com.vmware.spring.security.session.CustomSecurityRepo;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.cookie.ClientCookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.springframework.security.authentication.AuthenticationServiceException;

public final class AuthenticatorUtil {

    private static final Pattern MEDIA_TYPE_VERSION = Pattern.compile("h4-v(\\d+\\.\\d+)");

    private AuthenticatorUtil() {
    }

    public static AbstractRestClient rememberAuth(AbstractRestClient connection, Map<String, List<String>> headers) {
        String token = null;
        String contentType = null;
        if (headers != null) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getValue() == null || e.getValue().isEmpty()) {
                    continue;
                }
                if (CustomSecurityRepo.AUTH_HEADER.equalsIgnoreCase(e.getKey())) {
                    token = e.getValue().get(0);
                } else if ("Content-Type".equalsIgnoreCase(e.getKey())) {
                    contentType = e.getValue().get(0);
                }
            }
        }
        if (token == null) {
            throw new AuthenticationServiceException("The login answer carries no " + CustomSecurityRepo.AUTH_HEADER);
        }
        AbstractRestClient remembered = rememberToken(connection, token);
        Matcher version = MEDIA_TYPE_VERSION.matcher(contentType == null ? "" : contentType);
        if (version.find() && remembered instanceof RestClient) {
            return ((RestClient) remembered).withApiVersion(version.group(1));
        }
        return remembered;
    }

    public static AbstractRestClient rememberToken(AbstractRestClient connection, String token) {
        String host = connection.baseURI.getHost();
        BasicClientCookie cookie = new BasicClientCookie(CustomSecurityRepo.AUTH_HEADER, token);
        cookie.setDomain(host);
        cookie.setPath("/");
        cookie.setAttribute(ClientCookie.DOMAIN_ATTR, host);
        cookie.setAttribute(ClientCookie.PATH_ATTR, "/");
        cookie.setSecure("https".equalsIgnoreCase(connection.baseURI.getScheme()));
        connection.cookieStore.addCookie(cookie);
        return connection;
    }

    /** Signs the client's session out (DELETE /sessions); failures are ignored. */
    public static void logout(AbstractRestClient connection) {
        if (connection instanceof com.vmware.rest.client.json.RestClient) {
            try {
                ((com.vmware.rest.client.json.RestClient) connection).exchange(
                        com.vmware.rest.client.http.HttpMethod.DELETE, "/sessions", null, null, Void.class);
            } catch (RuntimeException e) {
                // the session may be gone already
            }
        }
        connection.cookieStore.clear();
    }
}
