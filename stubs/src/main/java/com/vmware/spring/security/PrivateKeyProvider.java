// Stand-in for the security add-on's PrivateKeyProvider: supplies the service's own private key.
package com.vmware.spring.security;

import java.security.PrivateKey;

@FunctionalInterface
public interface PrivateKeyProvider {
    PrivateKey get();
}
