// Stand-in for the security add-on's BasicSsoGroupAuthorityProvider: every SSO user gets EVERYONE; members of
// one of the given admin groups also get ROLE_<GROUP>.
package com.vmware.spring.security.creds;

import com.vmware.spring.security.SecurityConst;
import com.vmware.vim.binding.sso.admin.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class BasicSsoGroupAuthorityProvider implements SsoGroupAuthorityProvider {
    private final Set<String> adminGroups;

    public BasicSsoGroupAuthorityProvider(String... adminGroups) {
        this.adminGroups = Arrays.stream(adminGroups).map(g -> g.toUpperCase(Locale.ROOT)).collect(Collectors.toSet());
    }

    @Override
    public Collection<? extends GrantedAuthority> apply(Group[] groups) {
        List<GrantedAuthority> result = new ArrayList<>();
        result.add(SecurityConst.EVERYONE_AUTHORITY);
        if (groups != null) {
            for (Group group : groups) {
                String name = group.getId().getName().toUpperCase(Locale.ROOT);
                if (adminGroups.contains(name)) {
                    result.add(new SimpleGrantedAuthority("ROLE_" + name));
                }
            }
        }
        return result;
    }
}
