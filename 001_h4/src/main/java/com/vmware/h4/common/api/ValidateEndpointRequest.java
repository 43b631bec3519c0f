/*
 * Request body pairing an endpoint url with a thumbprint. Both are stored exactly as received and
 * may be null, and the class defines no equals or hashCode of its own.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ValidateEndpointRequest {

   public final String url;
   public final String thumbprint;

   @JsonCreator
   public ValidateEndpointRequest(
         @JsonProperty("url") String url,
         @JsonProperty("thumbprint") String thumbprint) {
      this.url = url;
      this.thumbprint = thumbprint;
   }
}
