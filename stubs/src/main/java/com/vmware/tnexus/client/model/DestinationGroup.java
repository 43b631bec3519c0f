// Stand-in for the tunnel engine's REST model: the server names of one site (label), each with its
// destinations. The map is kept as given, so a caller may add to it.
package com.vmware.tnexus.client.model;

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

   @Override
   public String toString() {
      return "DestinationGroup{label=" + label + ", destinations=" + destinations + '}';
   }
}
