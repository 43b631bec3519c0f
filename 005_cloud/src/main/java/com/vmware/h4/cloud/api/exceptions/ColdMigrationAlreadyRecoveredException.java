/*
 * A 400 fault for a cold migration that has already been recovered, carrying the migration, VM and
 * vApp ids.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
   httpStatus = 400,
   errorCode =  "ColdMigrationAlreadyRecovered",
   defaultMessage = "Cold migration with id '%s' has been already recovered "
      + "as vCD VM '%s' in vApp '%s'."
)
public class ColdMigrationAlreadyRecoveredException extends GenericServerException {
   public final String migrationId;
   public final String recoveredVmId;
   public final String recoveredVappId;

   /**
    * Arguments go in the order the message's placeholders expect: migration id, then VM id, then
    * vApp id. Reordering them would mislabel the ids in the text.
    */
   public ColdMigrationAlreadyRecoveredException(String migrationId, String recoveredVmId,
      String recoveredVappId) {
      super(migrationId, recoveredVmId, recoveredVappId);
      this.migrationId = migrationId;
      this.recoveredVmId = recoveredVmId;
      this.recoveredVappId = recoveredVappId;
   }
}
