// Stand-in for the security add-on's ImpersonatingSession: runs a block as the given authentication
// (try-with-resources) and restores the thread's previous security context on close.
package com.vmware.spring.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class ImpersonatingSession implements AutoCloseable {
    private final SecurityContext previous;

    public ImpersonatingSession(Authentication authentication) {
        previous = SecurityContextHolder.getContext();
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        SecurityContextHolder.setContext(context);
    }

    @Override
    public void close() {
        SecurityContextHolder.setContext(previous);
    }
}
