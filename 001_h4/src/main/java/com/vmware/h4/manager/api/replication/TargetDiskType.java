package com.vmware.h4.manager.api.replication;

import io.swagger.annotations.ApiModel;

/**
 * Provisioning of the disks created on the destination: THIN, PREALLOCATED (lazily zeroed) or
 * PREALLOCATED_ZEROS (eagerly zeroed).
 */
@ApiModel(description = "Enumeration of the types of the virtual disks created on the destination site.")
public enum TargetDiskType {
    THIN,
    PREALLOCATED,
    PREALLOCATED_ZEROS
}
