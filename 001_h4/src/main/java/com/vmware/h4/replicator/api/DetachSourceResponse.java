/*
 * Jackson-bound reply carrying one set of disk UUIDs under configuredDisks, stored as given;
 * without equals it compares by identity.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;
import java.util.UUID;

public class DetachSourceResponse {

   public final Set<UUID> configuredDisks;

   @JsonCreator
   public DetachSourceResponse(
         @JsonProperty("configuredDisks") Set<UUID> configuredDisks) {
      this.configuredDisks = configuredDisks;
   }

}
