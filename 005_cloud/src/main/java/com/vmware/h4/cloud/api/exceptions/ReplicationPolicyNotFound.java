/*
 * Defines the HTTP 404 error for a policy id that matches no policy, keeping the id in a public
 * field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 404, errorCode = "ReplicationPolicyNotFound", defaultMessage = "Policy with id '%s' was not found.")
public class ReplicationPolicyNotFound extends GenericServerException {

    public final String id;

    public ReplicationPolicyNotFound(String id) {
        super(id);
        this.id = id;
    }
}
