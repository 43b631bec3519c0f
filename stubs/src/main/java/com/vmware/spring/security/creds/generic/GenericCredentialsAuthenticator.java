// Stand-in for the security add-on's GenericCredentialsAuthenticator: checks a user name and password and
// returns the user's authorities (throws when they are wrong).
package com.vmware.spring.security.creds.generic;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

public interface GenericCredentialsAuthenticator {
    Collection<? extends GrantedAuthority> authenticate(String username, String password);
}
