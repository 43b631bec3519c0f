// Stand-in for the security add-on's client-certificate UserDetails: who a known client certificate belongs to.
package com.vmware.spring.security.clientcert;

public interface UserDetails {
    String getPrincipal();
}
