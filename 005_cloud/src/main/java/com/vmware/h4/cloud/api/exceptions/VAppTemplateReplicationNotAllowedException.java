/*
 * Reports a 400 error when a vApp template replication would have an on-prem destination.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "VAppTemplateReplicationNotAllowedException",
        defaultMessage = "vApp Template replications are not allowed to have on-prem as destination."
)
public class VAppTemplateReplicationNotAllowedException extends GenericServerException {
    public final String vAppTemplateId;

    public VAppTemplateReplicationNotAllowedException(String vAppTemplateId) {
        // The template ID goes to the superclass and is kept in the field for callers.
        super(vAppTemplateId);
        this.vAppTemplateId = vAppTemplateId;
    }
}
