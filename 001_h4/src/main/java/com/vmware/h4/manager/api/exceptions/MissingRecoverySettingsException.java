/*
 * Exception for a replication that lacks recovery settings, reported as HTTP 400.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "MissingRecoverySettings",
    defaultMessage = "Missing recovery settings for replication '%s' ('%s')."
)
public class MissingRecoverySettingsException extends GenericServerException {

    public final String replicationId;
    public final String vmName;

    public MissingRecoverySettingsException(String replicationId, String vmName) {
        // The replication id fills the first, quoted placeholder and the VM name fills the second,
        // parenthesised one, in argument order.
        super(replicationId, vmName);
        this.replicationId = replicationId;
        this.vmName = vmName;
    }
}
