/*
 * Pairs two optional ApiError values, one per traffic direction, with null standing for a
 * direction that has no error object. Jackson builds it through the annotated constructor.
 * Equality and hashing are written out by hand rather than with the Objects helpers.
 */
package com.vmware.h4.common.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel
(
description = "Represents information related to connectivity issues for a peer."
)
public class PeerState {
   @ApiModelProperty
   (
   value = "Indicates whether there is error in incoming communication.",
   example = "null"
   )
   public final ApiError incomingCommError;

   @ApiModelProperty
   (
   value = "Indicates whether there is error in outgoing communication.",
   example = "null"
   )
   public final ApiError outgoingCommError;

   @JsonCreator
   public PeerState(@JsonProperty("incomingCommError") ApiError incomingCommError,
                    @JsonProperty("outgoingCommError") ApiError outgoingCommError) {
      this.incomingCommError = incomingCommError;
      this.outgoingCommError = outgoingCommError;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }

      PeerState that = (PeerState) o;

      // Fails fast when the incoming errors differ; the ternary calls equals on a non-null field
      // and otherwise requires the other field to be null too.
      if (incomingCommError != null ? !incomingCommError.equals(that.incomingCommError) : that.incomingCommError != null) {
         return false;
      }
      return outgoingCommError != null ? outgoingCommError.equals(that.outgoingCommError) : that.outgoingCommError == null;

   }

   @Override
   public int hashCode() {
      int result = incomingCommError != null ? incomingCommError.hashCode() : 0;
      // Combines the two hashes as 31 * incoming + outgoing, with null counted as 0: both null
      // give 0, and hashes 2 and 5 give 31 * 2 + 5 = 67.
      result = 31 * result + (outgoingCommError != null ? outgoingCommError.hashCode() : 0);
      return result;
   }

   @Override
   public String toString() {
      return "PeerState{" +
            "incomingCommError=" + incomingCommError +
            ", outgoingCommError=" + outgoingCommError +
            '}';
   }
}
