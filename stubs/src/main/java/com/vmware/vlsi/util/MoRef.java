// Stand-in for the virtualization manager client library's MoRef: a reference built from a binding class and an id.
package com.vmware.vlsi.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class MoRef<T> extends ManagedObjectReference {
   public MoRef(Class<T> type, String id) {
      super(getVmodlTypeName(type), id);
   }

   // The wire name of a binding class: simple name for vim and vmodl, else package words as a prefix (HbrReplicaTask).
   public static String getVmodlTypeName(Class<?> type) {
      String pkg = type.getPackageName().replace("com.vmware.vim.binding.", "");
      if (pkg.startsWith("vim") || pkg.startsWith("vmodl")) {
         return type.getSimpleName();
      }
      StringBuilder sb = new StringBuilder();
      for (String word : pkg.split("\\.")) {
         sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
      }
      return sb.append(type.getSimpleName()).toString();
   }
}
