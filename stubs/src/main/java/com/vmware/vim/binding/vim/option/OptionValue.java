// Stand-in for the virtualization manager's binding type vim.option.OptionValue.
package com.vmware.vim.binding.vim.option;

public class OptionValue {
   public String key;
   public Object value;

   public OptionValue() {
   }

   public OptionValue(String key, Object value) {
      this.key = key;
      this.value = value;
   }

   public String getKey() { return key; }
   public Object getValue() { return value; }
}
