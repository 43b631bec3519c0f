/*
 * Walks up the vSphere inventory from an entity to find its nearest ancestor of a given managed
 * type, making one server call per step through stubs on the connection.
 */
package com.vmware.h4.common.util;

import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.util.MoRef;

public class ManagedEntityHelper {

   public static ManagedObjectReference getParentOfType(VlsiConnection conn,
        ManagedObjectReference entityRef, Class<?> cls) {

      String parentType = MoRef.getVmodlTypeName(cls);
      ManagedObjectReference moRef = entityRef;
      // The walk starts from the parent, so entityRef itself is never returned even if it has the
      // requested type; null is returned when the chain ends without a match.
      do {
         ManagedEntity me = (ManagedEntity) conn.createStub(ManagedEntity.class, moRef);
         ManagedObjectReference parentRef = me.getParent();
         // A VM or vApp inside a vApp has no regular parent, so its parent vApp link is followed
         // instead; for other types a null parent ends the walk.
         if (null == parentRef) {
             if (MoRef.getVmodlTypeName(VirtualMachine.class).equals(moRef.getType())) {
                 VirtualMachine vm = conn.createStub(VirtualMachine.class, moRef);
                 parentRef = vm.getParentVApp();
             } else if (MoRef.getVmodlTypeName(VirtualApp.class).equals(moRef.getType())) {
                 VirtualApp vApp = conn.createStub(VirtualApp.class, moRef);
                 parentRef = vApp.getParentVApp();
             }
         }
         moRef = parentRef;
      } while (moRef != null && !moRef.getType().equals(parentType));
      return moRef;
   }
}
