/*
 * A 400 fault for a numeric argument outside its instance limit. The name, value and limit fill
 * the message's three placeholders in that order and are also kept as fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
   httpStatus = 400,
   errorCode = "BadInstanceLimitException",
   defaultMessage = "Invalid parameter '%s'='%s' Value limit is '%s'"
)
public class BadInstanceLimitException extends GenericServerException {
   public final String argumentName;
   public final Integer argumentValue;
   public final int instanceLimit;

   public BadInstanceLimitException(String argumentName, Integer argumentValue,
      int instanceLimit) {
      // Converts the numbers to text for the string constructor; a null argumentValue throws
      // NullPointerException here.
      this(argumentName, argumentValue.toString(), Integer.toString(instanceLimit));
   }

   public BadInstanceLimitException(String argumentName, String argumentValue,
      String instanceLimit) {
      super(argumentName, argumentValue, instanceLimit);
      this.argumentName = argumentName;
      // The strings are parsed back to numbers, so non-numeric text throws NumberFormatException.
      // For example, value 5 and limit 3 give fields 5 and 3.
      this.argumentValue = Integer.parseInt(argumentValue);
      this.instanceLimit = Integer.parseInt(instanceLimit);
   }
}
