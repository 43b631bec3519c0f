// Stand-in for the tunnel engine's routing model: the server names one site (label) routes, each to its destinations.
package com.vmware.tnexus.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class DestinationGroup {
   public final String label;
   public final Map<String, List<Destination>> destinations;

   @JsonCreator
   public DestinationGroup(@JsonProperty("label") String label,
                           @JsonProperty("destinations") Map<String, List<Destination>> destinations) {
      this.label = label;
      this.destinations = destinations;
   }
}
