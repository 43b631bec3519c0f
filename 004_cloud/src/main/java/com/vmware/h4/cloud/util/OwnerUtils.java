/*
 * Builds and parses owner strings of the form org@site, and picks the owner to use from the
 * caller's security context.
 */
package com.vmware.h4.cloud.util;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.security.C4SecurityHolder;

import org.apache.commons.lang.StringUtils;

public class OwnerUtils {

	public static String buildOwner(String org, String site) {
		return org + "@" + site;
	}

	/**
	 * Returns null for a null or blank owner. A string without @ comes back whole as the org.
	 */
	public static String getOrgFromOwner(String owner) {
	    String[] splitOwner = splitOwner(owner);
	    return splitOwner == null ? null : splitOwner[0];
	}

	/**
	 * Requires an @ in the owner: "acme" splits to one element, so reading index 1 throws
	 * ArrayIndexOutOfBoundsException. For "a@b@c" the site is b.
	 */
	public static String getSiteFromOwner(String owner) {
	    String[] splitOwner = splitOwner(owner);
	    return splitOwner == null ? null : splitOwner[1];
	}

	public static String[] splitOwner(String owner) {
	    if (StringUtils.isBlank(owner)) {
            return null;
        }
	    return owner.split("@");
	}

	/**
	 * An admin, while admin-owned replication is off, gets an owner built from the given org and
	 * the local site, for example acme@site1. Every other caller is the owner as its own
	 * principal.
	 */
	public static String determineOwner(C4SecurityHolder securityHolder, RuntimeConfig runtimeConfig, String orgName) {
	    if (securityHolder.isAdmin() && !runtimeConfig.isReplicationOwnerAdmin()
	        ) {
            return buildOwner(orgName, runtimeConfig.localSite());
        } else {
            return securityHolder.getPrincipal();
        }
	}
}
