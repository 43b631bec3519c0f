/*
 * Defines an HTTP 500 error for a provider vDC storage profile that is not exposed to the target
 * org vDC.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500, errorCode="MissingStorageProfile", defaultMessage = "The PVDC profile '%s' is not exposed to org vdc '%s'.")
public class MissingStorageProfileException extends GenericServerException {
    public final String pvdcStroageProfile;
    public final String orgVdcId;
    public MissingStorageProfileException(String pvdcStroageProfile, String orgVdcId) {
        // The profile precedes the org vDC id, matching the order of the two message placeholders.
        super(pvdcStroageProfile, orgVdcId);
        this.pvdcStroageProfile = pvdcStroageProfile;
        this.orgVdcId = orgVdcId;
    }
}
