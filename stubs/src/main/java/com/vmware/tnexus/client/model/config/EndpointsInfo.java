// Stand-in for the tunnel engine's REST model: the endpoints stored in the settings file next to those in effect.
package com.vmware.tnexus.client.model.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EndpointsInfo {
   public final EndpointConfiguration configured;
   public final EndpointConfiguration effective;

   @JsonCreator
   public EndpointsInfo(@JsonProperty("configured") EndpointConfiguration configured,
                        @JsonProperty("effective") EndpointConfiguration effective) {
      this.configured = configured;
      this.effective = effective;
   }
}
