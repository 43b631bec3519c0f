/*
 * Not-found fault, declared with HTTP status 404, naming a cloud by id; the id is kept in a public
 * field and passed as the sole message argument.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
      httpStatus = HttpURLConnection.HTTP_NOT_FOUND,
      errorCode = "CloudNotFound",
      defaultMessage = "The cloud '%s' was not found."
)
public class CloudNotFoundException extends GenericServerException {
   public final String cloudId;

   public CloudNotFoundException(String cloudId) {
      super(new String[]{cloudId});
      this.cloudId = cloudId;
   }
}
