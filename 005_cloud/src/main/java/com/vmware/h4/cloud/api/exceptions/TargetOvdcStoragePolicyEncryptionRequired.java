/*
 * Reports a 400 error when an encrypted VM targets an OrgVdc storage policy that does not support
 * encryption.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "TargetOvdcStoragePolicyEncryptionRequired",
        defaultMessage = "Encrypted VM %s require OrgVdc storage policy that supports encryption." +
                "OrgVdc storage policy %s does not support encryption. ",
        httpStatus = 400
)
public class TargetOvdcStoragePolicyEncryptionRequired extends GenericServerException {

    public final String vmName;
    public final String policyName;

    public TargetOvdcStoragePolicyEncryptionRequired(String vmName, String policyName) {
        // The VM name fills the first '%s' and the policy name the second, so the argument order
        // must match.
        super(vmName, policyName);
        this.vmName = vmName;
        this.policyName = policyName;
    }
}
