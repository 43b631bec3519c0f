// Stand-in for the traffic proxy's route object for its API ("*" matches any method or path).
package com.vmware.hbr.proxy.auth;

public class Api extends Obj {
    private final String method;
    private final String path;

    public Api(String method, String path) {
        this.method = method;
        this.path = path;
    }

    @Override
    public String key() {
        return "api:" + method + ":" + path;
    }
}
