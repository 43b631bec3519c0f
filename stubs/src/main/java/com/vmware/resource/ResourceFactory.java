// Stand-in for the resource library's ResourceFactory: hands out a resource (a client or connection) for settings.
package com.vmware.resource;

public interface ResourceFactory<R, S> {
    R acquire(S settings);
}
