/*
 * Fault for a seed disk that does not match its source disk, with id, name and capacity fields.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;
import java.util.UUID;

@Fault(
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      errorCode = "BadSeed",
      defaultMessage = "Seed disk [id='%s' name='%s' capacity='%s'] doesn't match the source disk. Make sure you're using the correct seed VM/vApp."
)
public class BadSeedException extends GenericServerException {
   public final String id;
   public final String name;
   public final Long capacity;

   public BadSeedException(String id, String name, String capacity) {
      super(new String[]{id, name, capacity});
      this.id = id;
      this.name = name;
      // Long.valueOf throws NumberFormatException if capacity is not numeric.
      this.capacity = Long.valueOf(capacity);
   }

   public BadSeedException(UUID id, String name, Long capacity) {
      // For example 1073741824L becomes "1073741824" and parses back unchanged; a null capacity
      // becomes "null" and fails parsing.
      this(id.toString(), name, String.valueOf(capacity));
   }
}
