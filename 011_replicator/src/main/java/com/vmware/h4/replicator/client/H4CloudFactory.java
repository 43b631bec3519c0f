/*
 * Wraps the base cloud client's error deserializer. A remote NotAuthenticatedException is reported
 * as RemoteAuthenticationFailureException, and every other error passes through unchanged.
 */
package com.vmware.h4.replicator.client;

import com.vmware.h4.cloud.client.CloudFactory;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.json.JsonConverter;

public class H4CloudFactory extends CloudFactory {

   @Override
   protected ErrorDeserializer errorDeserializer(JsonConverter converter) {
      return (responseCode, reason, headers, responseStream) -> {
         // The base deserializer is obtained again for each error response before its result is
         // inspected.
         RuntimeException result = super.errorDeserializer(converter)
                 .deserialize(responseCode, reason, headers, responseStream);
         if (result instanceof NotAuthenticatedException) {
            return new RemoteAuthenticationFailureException();
         }
         return result;
      };
   }
}
