// Stand-in for the data mover client library's ColdEndpointType: what a cold migration endpoint is used for.
package com.vmware.h4dm.client;

public enum ColdEndpointType {
    Management, Data
}
