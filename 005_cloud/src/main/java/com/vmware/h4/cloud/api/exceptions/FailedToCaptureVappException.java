package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when some error occurs during vApp capture as a catalog item.
 */
@Fault(httpStatus = 500,
       errorCode = "FailedToCaptureVappException",
       defaultMessage = "Failed to capture vApp '%s' as a template in catalog with id '%s'")
public class FailedToCaptureVappException extends GenericServerException {

    /**
     * FailedToCaptureVappException constructor.
     * @param vAppName - the name of the vapp.
     * @param catalogId - the catalog id.
     * @param vAppId - the identificator of the vApp.
     */
    public FailedToCaptureVappException(String vAppName, String catalogId, String vAppId) {
        // vAppName and catalogId fill the two %s placeholders in that order. vAppId is last and
        // has no placeholder, so reordering these would mislabel the message.
        super(new String[] {vAppName, catalogId, vAppId});
        this.vappName = vAppName;
        this.catalogId = catalogId;
        this.vappId = vAppId;
    }

    public final String vappName;
    public final String catalogId;
    public final String vappId;
}
