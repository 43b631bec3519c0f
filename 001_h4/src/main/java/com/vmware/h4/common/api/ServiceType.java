/*
 * Fixed set of seven appliance roles chosen at deployment. By default Jackson reads and writes
 * each one by its constant name.
 */
package com.vmware.h4.common.api;

import io.swagger.annotations.ApiModel;

@ApiModel(description = "Enumeration representing the service type used when deploying VCDA appliance.")
public enum ServiceType {
    CLOUD,
    MANAGER,
    V2V_MANAGER,
    REPLICATOR,
    ONPREM_REPLICATOR,
    ONPREM_MANAGER,
    TUNNEL
}
