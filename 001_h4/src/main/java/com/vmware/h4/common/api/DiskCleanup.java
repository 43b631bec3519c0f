/*
 * Names the three disk cleanup choices: remove none, remove all, or automatic.
 */
package com.vmware.h4.common.api;

import io.swagger.annotations.ApiModel;

@ApiModel(description = "Enumeration with possible forms of disk cleanup.")
public enum DiskCleanup {
    REMOVE_NONE,
    REMOVE_ALL,
    AUTO
}
