// Stand-in for the security add-on's SsoInfoProvider: supplies the current SSO (lookup service) settings,
// null while none are configured.
package com.vmware.spring.security;

import com.vmware.vlsi.client.SsoInfo;

@FunctionalInterface
public interface SsoInfoProvider {
    SsoInfo get();
}
