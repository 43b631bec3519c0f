// Stand-in for the virtualization manager's binding type vmodl.DynamicProperty (a name and its value).
package com.vmware.vim.binding.vmodl;

public class DynamicProperty {
   public String name;
   public Object val;

   public DynamicProperty() {
   }

   public DynamicProperty(String name, Object val) {
      this.name = name;
      this.val = val;
   }

   public String getName() { return name; }
   public Object getVal() { return val; }
}
