/*
 * Maps text to a credentials state and falls back to UNKNOWN on null or unmatched input, so a bad
 * value doesn't stop deserialization.
 */
package com.vmware.h4.cloud.peer.api;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum CredentialsState {
   VALID,
   INVALID,
   UNKNOWN;

   @JsonCreator
   public static CredentialsState fromString(String value) {
      try {
         // valueOf matches names exactly, so "valid" yields UNKNOWN.
         return CredentialsState.valueOf(value);
      } catch (NullPointerException | IllegalArgumentException e) {
         return UNKNOWN;
      }
   }
}
