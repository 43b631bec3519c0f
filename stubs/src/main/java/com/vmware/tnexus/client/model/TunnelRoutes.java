// Stand-in for the tunnel engine's REST model: the body of PUT /routes. The group replaces the rules of its
// label, labels not in sites are dropped, a non-null default destination replaces the old one.
package com.vmware.tnexus.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

public class TunnelRoutes {
   @NotNull
   public final DestinationGroup destinationGroup;
   public final Set<String> sites;
   public final List<Destination> defaultDestination;
   public final List<ReverseServer> reverseServers;
   /** SHA-512 of a remote tunnel's certificate to the server names reached through its reverse transports. */
   public final Map<String, List<String>> reverseRoutes;

   @JsonCreator
   public TunnelRoutes(@JsonProperty("destinationGroup") DestinationGroup destinationGroup,
                       @JsonProperty("sites") Set<String> sites,
                       @JsonProperty("defaultDestination") List<Destination> defaultDestination,
                       @JsonProperty("reverseServers") List<ReverseServer> reverseServers,
                       @JsonProperty("reverseRoutes") Map<String, List<String>> reverseRoutes) {
      this.destinationGroup = destinationGroup;
      this.sites = sites == null ? Collections.emptySet() : sites;
      this.defaultDestination = defaultDestination;
      this.reverseServers = reverseServers == null ? Collections.emptyList() : reverseServers;
      this.reverseRoutes = reverseRoutes == null ? Collections.emptyMap() : reverseRoutes;
   }
}
