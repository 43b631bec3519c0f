// Stand-in for the virtualization manager's binding annotation naming the API version of a version marker class.
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface versionId {
   String value();
}
