// Stand-in for the cloud director client's Const: resource, task and replication-tracking states.
package com.vmware.vcloud.client;

public final class Const {
   private Const() {
   }

   public enum ResourceStatus {
      FAILED_CREATION(-1), UNRESOLVED(0), RESOLVED(1), DEPLOYED(2), SUSPENDED(3), POWERED_ON(4), WAITING_FOR_INPUT(5),
      UNKNOWN(6), UNRECOGNIZED(7), POWERED_OFF(8), INCONSISTENT_STATE(9), MIXED(10);

      private final int id;

      ResourceStatus(int id) {
         this.id = id;
      }

      public int getId() {
         return id;
      }

      public String toApiString() {
         return name();
      }

      /**
       * Codes 11 to 15, which the cloud director API defines for upload states, have no constant
       * here and come back as UNKNOWN.
       */
      public static ResourceStatus fromInt(Integer id) {
         for (ResourceStatus s : values()) {
            if (id != null && s.id == id) {
               return s;
            }
         }
         return UNKNOWN;
      }
   }

   public enum TaskStatus {
      QUEUED("queued"), PRE_RUNNING("preRunning"), RUNNING("running"), SUCCESS("success"), ERROR("error"), CANCELED("canceled"), ABORTED("aborted");

      private final String label;

      TaskStatus(String label) {
         this.label = label;
      }

      public String getLabel() {
         return label;
      }
   }

   public enum RtVmReplicationState {
      REPLICATION_MODE, TEST_FAILOVER_MODE, NOT_IN_REPLICATION_MODE
   }
}
