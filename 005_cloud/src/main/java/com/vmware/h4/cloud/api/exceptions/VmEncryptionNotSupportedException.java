/*
 * Rejects with a 400 fault a storage profile that supports encryption when encryption of virtual
 * machines is not supported.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "VmEncryptionNotSupported",
   defaultMessage = "Encryption of virtual machines is not supported and profile '%s' supports encryption.")
public class VmEncryptionNotSupportedException extends GenericServerException {
   public final String profileName;
   public final String profileId;

   public VmEncryptionNotSupportedException(String profileName, String profileId) {
      // The profile name goes first, in the position of the message's single placeholder, followed
      // by the profile id.
      super(profileName, profileId);
      this.profileName = profileName;
      this.profileId = profileId;
   }
}
