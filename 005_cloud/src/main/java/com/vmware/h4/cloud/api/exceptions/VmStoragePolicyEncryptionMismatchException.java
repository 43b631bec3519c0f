/*
 * Rejects with a 400 fault an attempt to replicate a non-encrypted VM to a storage policy that has
 * encryption capability.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "VmStoragePolicyEncryptionMismatchException",
   defaultMessage = "A non-encrypted VM %s cannot be replicated to a storage policy %s which has encryption capability.")
public class VmStoragePolicyEncryptionMismatchException extends GenericServerException {

   public final String vmName;
   public final String policyName;

   public VmStoragePolicyEncryptionMismatchException(String vmName, String policyName) {
      // The VM name fills the first placeholder and the policy name the second, so the two must
      // stay in this order.
      super(vmName, policyName);
      this.vmName = vmName;
      this.policyName = policyName;
   }
}
