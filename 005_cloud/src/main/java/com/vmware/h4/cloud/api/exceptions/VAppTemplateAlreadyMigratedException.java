/*
 * Reports a 400 error when a replication has already been recovered as a vApp template, so it
 * cannot be migrated again.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "VAppTemplateAlreadyMigratedException",
        defaultMessage = "Replication with id '%s' has been already recovered as vApp Template '%s'."
)
public class VAppTemplateAlreadyMigratedException extends GenericServerException {
    public final String replicationId;
    public final String recoveredVappTemplateId;

    public VAppTemplateAlreadyMigratedException(String replicationId, String recoveredVappTemplateId) {
        // The replication ID fills the first '%s' and the recovered template ID the second, so the
        // argument order must match.
        super(replicationId, recoveredVappTemplateId);
        this.replicationId = replicationId;
        this.recoveredVappTemplateId = recoveredVappTemplateId;
    }
}
