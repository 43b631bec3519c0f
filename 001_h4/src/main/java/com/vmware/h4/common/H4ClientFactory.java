/*
 * Extends the JSON REST factory so that generated clients send versioned Accept headers and an
 * operation id, and map error bodies to exceptions. Headers are built anew on each call of
 * headersSupplier. Once a client is built, postConfigure checks whether it carries an apiVersion.
 * If it does, it negotiates one version string and gives the client a strict converter for it,
 * plus an error deserializer that reuses that converter.
 */
package com.vmware.h4.common;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.common.api.versioning.StrictJsonConverterFactory;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.json.AbstractJsonRestFactory;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.rest.client.json.RestClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Base client factory for generated clients.
 */
public abstract class H4ClientFactory<R extends RestClient, S extends RestSettings>
      extends AbstractJsonRestFactory<R, S> {

   private static final Logger log = LoggerFactory.getLogger(H4ClientFactory.class);

   protected final JsonConverter converter = jsonConverter();

   /**
    * The lambda defers to requestHeaders on every call, so each request reads the operation id
    * from the MDC of its own thread at that moment.
    */
   protected final HeadersSupplier headersSupplier = () -> {
      return requestHeaders();
   };

   protected ErrorDeserializer errorDeserializer(final JsonConverter jsonConverter) {
      // Response code and reason are ignored; the body is read as an ApiError and mapped by
      // exceptionProvider, which by default loads the H4 fault property files.
      return (responseCode, reason, headers, responseStream) -> {
         final ApiError error = jsonConverter.jsonResponseDeserializer(ApiError.class)
               .deserialize(headers, responseStream);
         return exceptionProvider().get(error);
      };
   }

   protected Map<String, List<String>> requestHeaders() {
      final Map<String, List<String>> headers = new HashMap<>();
      // Lists JSON and octet-stream media types for versions 4.7, 4.6 and 4.5, newest first.
      headers.put("Accept",
            Arrays.asList(
                  "application/vnd.vmware.h4-v4.7+json;charset=UTF-8",
                  "application/vnd.vmware.h4-v4.6+json;charset=UTF-8",
                  "application/vnd.vmware.h4-v4.5+json;charset=UTF-8",
                  "application/vnd.vmware.h4-v4.7+octet-stream;charset=UTF-8",
                  "application/vnd.vmware.h4-v4.6+octet-stream;charset=UTF-8",
                  "application/vnd.vmware.h4-v4.5+octet-stream;charset=UTF-8"
            )
      );

      String operationID = MDC.get("operationID");
      // A null or empty id leaves the header out; the warning carries a Throwable so the log shows
      // the caller's stack trace.
      if (operationID != null && !operationID.isEmpty()) {
         headers.put("operationID", Arrays.asList(operationID));
      } else {
         String warningMessage = "Operation id is not set during h4 request.";
         log.warn(warningMessage, new Throwable(warningMessage));
      }

      return headers;
   }

   protected GenericServerExceptionProvider exceptionProvider() {
      return H4ExceptionProvider.instance();
   }

   @Override
   protected R postConfigure(final R client, final S settings) {
      // Without an apiVersion the client keeps the converter and error deserializer it already
      // has.
      if (client.apiVersion == null) {
         log.warn("The client for settings {} does not contain apiVersion populated. Using default json converter.",
               settings);
         return client;
      }

      // The one negotiated string feeds both the converter and the error deserializer, so normal
      // and error bodies are read for the same version.
      final String negotiatedVersion = ApiVersion.negotiateVersion(client.apiVersion);
      final JsonConverter strictConverter = StrictJsonConverterFactory.newJsonConverter(() -> {
         return negotiatedVersion;
      });

      return (R) client.withJsonConverter(strictConverter).withErrorDeserializer(
            errorDeserializer(strictConverter));
   }
}
