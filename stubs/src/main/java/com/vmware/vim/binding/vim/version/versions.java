// Stand-in for the virtualization manager's binding list of API version markers.
package com.vmware.vim.binding.vim.version;

public final class versions {
   public static final Class<?>[] VIM_VERSIONS_LIST = { version9.class, version10.class, version11.class };
   public static final Class<?> VIM_VERSION_NEWEST = version11.class;

   private versions() {
   }
}
