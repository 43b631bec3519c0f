/*
 * Lists the three recovery kinds, each carrying a job type string.
 */
package com.vmware.h4.common.api.validation;

public enum RecoveryType {
   FAILOVER("Failover"),
   TEST_FAILOVER("TestFailover"),
   MIGRATE("Migrate");

   public final String jobType;

   RecoveryType(String jobType) {
      this.jobType = jobType;
   }
}
