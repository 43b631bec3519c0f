package com.vmware.h4.common.api.versioning;

/**
 * Functional interface which describes the contract of a provider which
 * is capable of returning the API version from a particular request.
 */
public interface RequestVersionProvider {
   /**
    * Queried on every version check, so the result may differ per request.
    */
   String getVersion();
}
