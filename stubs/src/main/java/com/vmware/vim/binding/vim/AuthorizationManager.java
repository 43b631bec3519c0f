// Stand-in for the virtualization manager's managed object vim.AuthorizationManager (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodName;

/**
 * Declares only four calls; the public authorization manager has many more, such as role and
 * permission calls, which this stub does not offer.
 */
public interface AuthorizationManager extends ManagedObject {
   DisabledMethodInfo[] queryDisabledMethods(ManagedObjectReference entity);
   void disableMethods(ManagedObjectReference[] entity, DisabledMethodRequest[] method, String sourceId, boolean scope);
   void enableMethods(ManagedObjectReference[] entity, MethodName[] method, String sourceId);
   EntityPrivilege[] hasPrivilegeOnEntities(ManagedObjectReference[] entity, String sessionId, String[] privId);

   public static class DisabledMethodInfo {
      public MethodName method;
      public String sourceId;
      public String reason;

      public MethodName getMethod() { return method; }
      public String getSourceId() { return sourceId; }
      public String getReason() { return reason; }
      /** The sources that disabled the method. */
      public DisabledMethodSource[] sources;
   }

   public static class DisabledMethodSource {
      public String sourceId;
      public String reason;
   }

   public static class DisabledMethodRequest {
      public MethodName method;
      public String reasonId;

      public DisabledMethodRequest() {
      }

      public DisabledMethodRequest(MethodName method, String reasonId) {
         this.method = method;
         this.reasonId = reasonId;
      }

      public MethodName getMethod() { return method; }
      public String getReasonId() { return reasonId; }
   }

   public static class EntityPrivilege {
      public ManagedObjectReference entity;
      public PrivilegeAvailability[] privAvailability;
   }

   public static class PrivilegeAvailability {
      public String privId;
      public boolean isGranted;
   }
}
