/*
 * Adds a count of replications to the shared recovery step record. The constructor passes the base
 * fields and the recovery plan relation to BaseRecoveryStepData and keeps the count itself;
 * equals, hashCode and toString include it.
 */
package com.vmware.h4.manager.telemetry.model;

import com.vmware.h4.common.telemetry.RelationModel;
import com.vmware.h4.recoveryplan.telemetry.BaseRecoveryStepData;

import java.util.Objects;

public class RecoveryStepData extends BaseRecoveryStepData {

   public final int replications;

   public RecoveryStepData(String id, int sequence, String name, long delay,
         boolean hasPrompt, boolean isRecovered, String currentState, int replications,
         RelationModel recoveryPlan) {
      // The replications count sits between currentState and recoveryPlan in this constructor but
      // is not passed to the superclass.
      super(id, sequence, name, delay, hasPrompt, isRecovered, currentState, recoveryPlan);
      this.replications = replications;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // Requires the same runtime class and equal base fields before comparing the count.
      if (!super.equals(o)) return false;
      RecoveryStepData that = (RecoveryStepData) o;
      return replications == that.replications;
   }

   @Override
   public int hashCode() {
      // Combines the base hash with the count, matching equals.
      return Objects.hash(super.hashCode(), replications);
   }

   @Override
   public String toString() {
      return "RecoveryStepData{" +
            "id='" + id + '\'' +
            ", sequence=" + sequence +
            ", name='" + name + '\'' +
            ", delay=" + delay +
            ", hasPrompt=" + hasPrompt +
            ", isRecovered=" + isRecovered +
            ", currentState='" + currentState + '\'' +
            ", replications=" + replications +
            ", recoveryPlan=" + recoveryPlan +
            '}';
   }
}
