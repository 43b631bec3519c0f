/*
 * Embeddable record of where a replication was recovered to: the recovered VM id and name, and the
 * recovery state stored as the enum constant's name so it can be compared as plain text in
 * queries.
 */
package com.vmware.h4.replicator.model;

import com.vmware.h4.common.api.RecoveryState;

import javax.persistence.Embeddable;

@Embeddable
public class DestinationRecoveryEntity {

   private String recoveredVmId;

   private String recoveredVmName;

   /**
    * Holds RecoveryState.name(), not the enum itself; the repository's JPQL compares this column
    * against the literal 'COMPLETE'.
    */
   private String recoveryState;


   public DestinationRecoveryEntity() {
   }


   /**
    * recoveryState must not be null, because name() is called on it at once.
    */
   public DestinationRecoveryEntity(String recoveredVmId,
                                    String recoveredVmName,
                                    RecoveryState recoveryState) {
      this.recoveredVmId = recoveredVmId;
      this.recoveredVmName = recoveredVmName;
      this.recoveryState = recoveryState.name();
   }


   /**
    * Returns MoRef id of vm recovery launched to.
    * @return Vm MoRef id.
    */
   public String getRecoveredVmId() {
      return recoveredVmId;
   }


   public void setRecoveredVmId(String recoveredVmId) {
      this.recoveredVmId = recoveredVmId;
   }


   public String getRecoveredVmName() {
      return recoveredVmName;
   }


   public void setRecoveredVmName(String recoveredVmName) {
      this.recoveredVmName = recoveredVmName;
   }


   public RecoveryState getRecoveryState() {
      // valueOf throws if the column is null or holds a name that is no longer a RecoveryState
      // constant.
      return RecoveryState.valueOf(recoveryState);
   }


   public void setRecoveryState(RecoveryState state) {
      this.recoveryState = state.name();
   }

}
