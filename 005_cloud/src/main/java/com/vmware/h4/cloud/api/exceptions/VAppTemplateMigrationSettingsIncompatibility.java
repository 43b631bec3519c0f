/*
 * Reports a 400 error, code VAppMigrationSettingsIncompatibility, when vApp template migration
 * settings are applied to a replication that is not a vApp template replication.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "VAppMigrationSettingsIncompatibility",
        defaultMessage = "vApp Template Migration Settings are compatible only with vApp Template replications."
)
public class VAppTemplateMigrationSettingsIncompatibility extends GenericServerException {
    public final String replicationId;

    public VAppTemplateMigrationSettingsIncompatibility(String replicationId) {
        // The ID goes to the superclass and the field, and the default message itself names no
        // replication.
        super(replicationId);
        this.replicationId = replicationId;
    }
}
