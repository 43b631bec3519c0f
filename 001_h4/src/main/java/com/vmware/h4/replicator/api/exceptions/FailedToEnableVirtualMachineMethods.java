/*
 * Reports, as a 500 fault, the virtual machine methods that could not be enabled, given either as
 * one comma-joined string or as a collection that is joined first.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.util.Collection;

@Fault(errorCode = "FailedToEnableVirtualMachineMethods", httpStatus = 500,
      defaultMessage = "Failed to enable virtual machine methods: %s.")
public class FailedToEnableVirtualMachineMethods extends GenericServerException {

   public final String[] methods;

   public FailedToEnableVirtualMachineMethods(String methods) {
      super(methods);
      // "a,b" yields ["a","b"]; an empty input yields one empty element.
      this.methods = methods.split(",");
   }

   public FailedToEnableVirtualMachineMethods(Collection<String> methods) {
      this(String.join(",", methods));
   }
}
