package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when vApp cannot be powered off on specified site.
 */
@Fault(httpStatus = 500, errorCode = "FailedToPowerOffVapp", defaultMessage = "Failed to power off vApp: %s on site: %s")
public class FailedToPowerOffVappException extends GenericServerException {

    /**
     * FailedToPowerOffVappException constructor.
     * @param id - the ID of the vapp.
     * @param cloudId - the site.
     */
    public FailedToPowerOffVappException(String id, String cloudId) {
        // The order fills the two %s placeholders: vApp id, then site. The cloudId argument is
        // stored in the site field.
        super(new String[] {id, cloudId});
        this.vappId = id;
        this.site = cloudId;
    }

    public final String vappId;
    public final String site;
}
