// Stand-in for the security add-on's SsoGroupAuthorityProvider: turns a user's SSO groups into authorities.
package com.vmware.spring.security.creds;

import com.vmware.vim.binding.sso.admin.Group;

import java.util.Collection;
import java.util.function.Function;

import org.springframework.security.core.GrantedAuthority;

public interface SsoGroupAuthorityProvider extends Function<Group[], Collection<? extends GrantedAuthority>> {
}
