/*
 * Decides what a vCloud Director user may do here and builds the session tokens that carry it.
 * setupVcloudToken takes a client already logged in as the user, reads that user's granted rights
 * over a separate admin connection and maps them to authorities. setupAdminVcloudToken takes an
 * already authenticated local administrator and attaches a system-level VcloudToken as its
 * details. Every VcloudClient is opened in try-with-resources, so it is closed before the method
 * returns.
 */
package com.vmware.h4.cloud.security;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.service.VcloudExtensionService;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.common.security.SecurityConst;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferencesType;
import com.vmware.vcloud.client.VcloudClient;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

@Component
public class SessionUtil {
    private static final Logger log = LoggerFactory.getLogger(SessionUtil.class);

    protected final RuntimeConfig runtimeConfig;
    protected final VcloudConnector vcloudConnector;
    protected final VcloudExtensionService extensionService;

    // rights to be granted to org admin (to allow read-write access)
    protected final Set<String> orgAdminRights;

    /**
     * Wait given to acquireAdmin in setupAdminVcloudToken, read from admin.token.max.wait with a
     * default of 15000.
     */
    protected final long adminTokenMaxWait;

    protected static final Set<String> adminRoles = new HashSet<>(Arrays.asList(SecurityConst.ADMIN_ROLES));

    public SessionUtil(RuntimeConfig runtimeConfig, VcloudConnector vcloudConnector, VcloudExtensionService extensionService,
                          @Value("${vcd.orgadmin.rights:General: Administrator View,General: Administrator Control}") String rights,
                          @Value("${admin.token.max.wait:15000}") long adminTokenMaxWait) {
        this.runtimeConfig = runtimeConfig;
        this.vcloudConnector = vcloudConnector;
        this.extensionService = extensionService;
        // The string is split on commas without trimming. The default yields "General:
        // Administrator View" and "General: Administrator Control"; a space after a comma would
        // stay in the name and stop it matching.
        this.orgAdminRights = Arrays.stream(rights.split(",")).collect(Collectors.toSet());
        this.adminTokenMaxWait = adminTokenMaxWait;
    }

    public Collection<ReferenceType> getUserGrantedRights(String userId) {
        // Rights are read over an admin connection, not the user's own client, and a null reply
        // below counts as no rights.
        try (VcloudClient client = vcloudConnector.acquireAdmin()) {
            ReferencesType rights = client.getUserGrantedRights(userId);
            if (rights == null)
                return Collections.emptyList();
            return rights.getReference().stream()
                .map(JAXBElement::getValue)
                .collect(Collectors.toList());
        }
    }

    public boolean isOrgAdmin(String userId) {
        return isOrgAdmin(getUserGrantedRights(userId));
    }

    /**
     * Matches by name only. The result is true only when the user's names include every configured
     * name, so an empty list gives false unless the configured set is empty.
     */
    public boolean isOrgAdmin(Collection<ReferenceType> userGrantedRights) {
        // user rights have to contain all the rights required for the org admin, both on platform-admin and org-admin case
        return  userGrantedRights.stream()
                .map(ReferenceType::getName)
                .collect(Collectors.toSet()).containsAll(this.orgAdminRights);
    }

    /**
     * Throws PermissionDeniedException unless auth holds at least one authority from adminRoles.
     * The same auth object is returned either way. It gets a system VcloudToken as its details
     * when a vCD URL is set and the admin connection succeeds, and is left untouched otherwise.
     */
    public Authentication setupAdminVcloudToken(Authentication auth) {
        // Do not replace the permission check with vcloud call (no idea if the client has permissions!)
        boolean hasAdminRoles = auth.getAuthorities().stream().anyMatch(role -> adminRoles.contains(role.getAuthority()));
        if (!hasAdminRoles) {
            log.error("An attempt is made to use an administrators-only authentication scheme by a non-administrator user: {}", auth.getPrincipal());
            throw new PermissionDeniedException();
        }

        VcloudToken systemToken = null;
        if (StringUtils.isNotBlank(runtimeConfig.vcdUrl())) {
            // obtain a token for system admin autologin to vcloud
            try (VcloudClient client = vcloudConnector.acquireAdmin(this.adminTokenMaxWait)) {
                // Principal and user are both the admin username, the site is the local site, and
                // the token carries no authorities.
                systemToken = new VcloudToken(client.getUsername(), runtimeConfig.localSite(), client.getUsername(), client.getOrgName(),
                        client.getAccessToken(), Collections.emptyList());
            } catch (Exception ex) {
                log.debug("Failed to get system session details from vCD at site {}", runtimeConfig.localSite(), ex);
            }
        }
        if (systemToken == null) {
            log.info("vCloud Director admin connection unavailable, the new admin session gets no system access to the local site.");
        } else {
            // Existing details are never overwritten, and setDetails is only reachable on
            // AbstractAuthenticationToken, hence the type check before the cast.
            if (auth.getDetails() != null) {
                throw new RuntimeException("Details already set!");
            }
            if (!(auth instanceof AbstractAuthenticationToken)) {
                throw new RuntimeException("Unexpected authentication token type: " + auth.getClass().getCanonicalName());
            }

            //setup auth info for further usage
            ((AbstractAuthenticationToken) auth).setDetails(systemToken);
        }
        return auth;
    }

    /**
     * The user is read-write if the org admin check passes or any right is read-write for the
     * extension service, else read-only if any right is read-only, else PermissionDeniedException
     * is thrown. Org "System", in any case, picks ADMIN_AUTHORITIES or provider monitoring; other
     * orgs get AUTHORITIES_EVERYONE or tenant monitoring. For example, org "acme" with only a
     * read-only right gets tenant monitoring authorities. The owner string built from org and site
     * becomes the principal.
     */
    public VcloudToken setupVcloudToken(VcloudClient client, String site) {
        final String userId = client.getUserId();
        final String user = client.getUsername();
        final String org = client.getOrgName();
        final String owner = OwnerUtils.buildOwner(org, site);
        final String accessToken = client.getAccessToken();

        Collection<ReferenceType> userGrantedRights = getUserGrantedRights(userId);
        boolean isReadWriteUser = isOrgAdmin(userGrantedRights);
        boolean isReadOnlyUser = false;

        // Each right is tested against both lists, so a user holding both kinds ends as
        // read-write.
        for (ReferenceType right : userGrantedRights) {
            if (extensionService.isReadOnlyRight(right.getName())) {
                isReadOnlyUser = true;
            }
            if (extensionService.isReadWriteRight(right.getName())) {
                isReadWriteUser = true;
            }
        }

        if (!isReadWriteUser && !isReadOnlyUser) {
            throw new PermissionDeniedException();
        }

        final Collection<? extends GrantedAuthority> authorities;
        if (isReadWriteUser) {
            // Inside vCloud System org -> provider admins.
            authorities = "System".equalsIgnoreCase(org) ? SecurityConst.ADMIN_AUTHORITIES : com.vmware.spring.security.SecurityConst.AUTHORITIES_EVERYONE;
        } else {
            // Read-only users get monitoring authorities only.
            authorities = "System".equalsIgnoreCase(org) ? C4SecurityConst.AUTHORITIES_PROVIDER_MONITORING : C4SecurityConst.AUTHORITIES_TENANT_MONITORING;
        }

        return new VcloudToken(owner, site, user, org, accessToken, authorities);
    }
}
