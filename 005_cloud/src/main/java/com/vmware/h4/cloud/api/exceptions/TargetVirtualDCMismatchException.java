/*
 * Reports a 400 error when the target VDC differs from the expected one, keeping the names and IDs
 * of both as strings.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.util.UUID;

@Fault(errorCode="TargetVirtualDCMismatch",
            defaultMessage="The target VDC doesn't match. Expected: %s, found: %s",
            httpStatus = 400)
public class TargetVirtualDCMismatchException extends GenericServerException {

    public final String expectedVdcName;
    public final String foundVdcName;
    public final String expectedVdcId;
    public final String foundVdcId;

    public TargetVirtualDCMismatchException(String expectedVdcName, String foundVdcName, UUID expectedVdcId, UUID foundVdcId) {
        // Converts both UUIDs with toString, so a null UUID throws NullPointerException before the
        // string constructor runs.
        this(expectedVdcName, foundVdcName, expectedVdcId.toString(), foundVdcId.toString());
    }

    public TargetVirtualDCMismatchException(String expectedVdcName, String foundVdcName, String expectedVdcId, String foundVdcId) {
        // The arguments go in the order expected name, found name, expected ID, found ID, with the
        // two names matching the two '%s' placeholders.
        super(expectedVdcName, foundVdcName, expectedVdcId, foundVdcId);
        this.expectedVdcName = expectedVdcName;
        this.foundVdcName = foundVdcName;
        this.expectedVdcId = expectedVdcId;
        this.foundVdcId = foundVdcId;
    }
}
