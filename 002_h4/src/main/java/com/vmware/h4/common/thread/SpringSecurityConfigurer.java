/*
 * Moves a Spring Security context to another thread: initialize captures the current holder's
 * context, configure installs it, and clear empties the holder instead of restoring whatever
 * context was there before.
 */
package com.vmware.h4.common.thread;

import com.vmware.h4.jobengine.ThreadConfigurer;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class SpringSecurityConfigurer extends ThreadConfigurer<SecurityContext> {

    @Override
    protected SecurityContext initialize() {
        return SecurityContextHolder.getContext();
    }

    @Override
    public void configure() {
        SecurityContextHolder.setContext(value);
    }

    @Override
    public void clear() {
        SecurityContextHolder.clearContext();
    }
}
