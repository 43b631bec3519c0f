/*
 * Carries the session id across threads: initialize reads it from SessionHolder, configure
 * installs the stored value, and clear removes it.
 */
package com.vmware.h4.cloud.session;

import com.vmware.h4.jobengine.ThreadConfigurer;

public class SessionThreadConfigurer extends ThreadConfigurer<String> {
    @Override
    protected String initialize() {
        return SessionHolder.get();
    }

    @Override
    public void configure() {
        SessionHolder.set(value);
    }

    @Override
    public void clear() {
        SessionHolder.clear();
    }
}
