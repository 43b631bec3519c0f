// Stand-in for the tunnel engine's routing model: a snapshot of the whole routing table.
package com.vmware.tnexus.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Table {
   /** Where a connection goes when its server name matches no rule. */
   public final List<Destination> defaultDestination;
   /** Rules by site label. */
   public final Map<String, RoutingRules> routingRules;

   @JsonCreator
   public Table(@JsonProperty("defaultDestination") List<Destination> defaultDestination,
                @JsonProperty("routingRules") Map<String, RoutingRules> routingRules) {
      this.defaultDestination = defaultDestination == null ? Collections.emptyList() : defaultDestination;
      this.routingRules = routingRules == null ? Collections.emptyMap() : routingRules;
   }
}
