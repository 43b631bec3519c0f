/*
 * Reports a required property that is absent, by name, declaring HTTP status 500.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "MissingRequiredProperty", defaultMessage = "Required property '%s' is missing.", httpStatus = 500)
public class MissingRequiredPropertyException extends GenericServerException {
   public final String propName;

   /**
    * The property name fills the message placeholder, so "host" yields "Required property 'host'
    * is missing."
    */
   public MissingRequiredPropertyException(String propName) {
      super(propName);
      this.propName = propName;
   }
}
