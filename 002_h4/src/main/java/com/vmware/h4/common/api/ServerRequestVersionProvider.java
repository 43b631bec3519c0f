package com.vmware.h4.common.api;

import com.vmware.h4.api.versioning.PeerApiVersionHolder;
import com.vmware.h4.common.api.versioning.RequestVersionProvider;

/**
 * Stores the server requested content type/version for the specific request.
 *
 * For each request on the server the requested version parsed from the request will be stored here.
 */
public class ServerRequestVersionProvider implements RequestVersionProvider {
    /**
     * Shares the thread-local with PeerApiVersionHolder, so set and clear here also change what
     * that holder returns.
     */
    private static final ThreadLocal<String> versionHolder = PeerApiVersionHolder.versionHolder;

    public void set(String version) {
        versionHolder.set(version);
    }

    public void clear() {
        versionHolder.remove();
    }

    @Override
    public String getVersion() {
        String version = versionHolder.get();
        // With no version set on this thread, the request is treated as 4.7.
        if (version == null) {
            version = "4.7";
        }
        return version;
    }
}
