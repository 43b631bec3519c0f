/*
 * Lists the four recovery stages of a VM or vApp; RecoveryInfo.recoveryState holds one of them and
 * compares it by identity.
 */
package com.vmware.h4.common.api;

import io.swagger.annotations.ApiModel;

@ApiModel(description = "Represents information related to the recovery state of VM or vApp.")
public enum RecoveryState {
    NOT_STARTED,
    IN_PROGRESS,
    TEST,
    COMPLETE
}
