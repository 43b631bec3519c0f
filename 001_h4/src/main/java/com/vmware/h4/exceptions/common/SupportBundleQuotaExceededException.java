/*
 * Exception raised with status 400 when the support bundle quota is reached. The constructor
 * passes the quota first and the current bundle count second to the superclass, and keeps both, as
 * strings, in public final fields.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "SupportBundleQuotaExceeded",
        defaultMessage = "Support bundle quota exceeded. Number of allowed bundles: %s. Please delete a support bundle for generating a new support bundle..")
public class SupportBundleQuotaExceededException extends GenericServerException {
    public final String quota;

    public final String bundleCount;


    public SupportBundleQuotaExceededException(String quota, String bundleCount) {
        super(quota, bundleCount);
        this.quota = quota;
        this.bundleCount = bundleCount;
    }
}
