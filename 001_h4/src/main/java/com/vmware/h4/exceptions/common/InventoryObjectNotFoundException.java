/*
 * Reports that an inventory object with a given id and type was not found, declaring HTTP status
 * 500.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "InventoryObjectNotFound", defaultMessage = "Object '%s'(%s) is not found in inventory.", httpStatus = 500)
public class InventoryObjectNotFoundException extends GenericServerException {

   public final String id;
   public final String type;

   public InventoryObjectNotFoundException(String id,
                                           String type) {
      // Order matters: id fills the first placeholder and type the parenthesised one, so "vm-1"
      // and "VirtualMachine" read "Object 'vm-1'(VirtualMachine)".
      super(id, type);
      this.id = id;
      this.type = type;
   }
}
