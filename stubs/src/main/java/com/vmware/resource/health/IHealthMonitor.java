// Stand-in for the resource library's IHealthMonitor: told when a cached resource is created and disposed,
// checks it periodically (an exception marks it broken) and hears of communication errors.
package com.vmware.resource.health;

public interface IHealthMonitor<R, S> {
    void onCreated(R resource, S settings) throws Exception;

    void onDisposed(R resource, S settings);

    void check(R resource, S settings) throws Exception;

    void onError(R resource, S settings, Throwable error);
}
