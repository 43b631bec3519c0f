/*
 * Signals, as a 400 fault with code UnexpectedJsonProperties, that a request body had properties
 * it should not have. The names are passed as one comma-joined message argument and are also kept
 * as a set.
 */
package com.vmware.h4.common.api.versioning;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@Fault(
   errorCode = "UnexpectedJsonProperties",
   httpStatus = 400,
   defaultMessage = "The following properties were found in the json but they're unexpected: %s"
)
public class UnexpectedJsonPropertiesException extends GenericServerException {
   public final Set<String> unexpectedProperties;

   public UnexpectedJsonPropertiesException(Set<String> unexpectedProperties) {
      super(new String[]{String.join(",", unexpectedProperties)});
      this.unexpectedProperties = unexpectedProperties;
   }

   public UnexpectedJsonPropertiesException(String unexpectedProperties) {
      super(new String[]{unexpectedProperties});
      // Splitting on commas reverses the join done in the other constructor.
      this.unexpectedProperties = new HashSet<>(Arrays.asList(unexpectedProperties.split(",")));
   }
}
