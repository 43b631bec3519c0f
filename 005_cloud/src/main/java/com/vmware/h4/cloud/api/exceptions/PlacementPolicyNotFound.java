/*
 * Defines an HTTP 500 error, not a 404, for a placement policy id that cannot be found; the id is
 * kept in a public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500, errorCode = "PlacementPolicyNotFound", defaultMessage = "Placement policy with id '%s' was not found.")
public class PlacementPolicyNotFound extends GenericServerException {

    public final String policyId;

    public PlacementPolicyNotFound(String policyId) {
        super(policyId);
        this.policyId = policyId;
    }
}
