/*
 * Immutable reply to a request to synchronize a source replication: the key of an instance and
 * whether the request started it or found one already running, bound by Jackson through the
 * annotated constructor. A caller can tell from result alone whether its request started new work.
 */
package com.vmware.h4.replicator.api.replication.source;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Result of a request to synchronize a source replication.")
public class SyncRequestResult {

   @ApiModelProperty(value = "Key of the instance that is being created.",
                     example = "replica-52f3e775-a8fa-13e3-e9be-39264ed2dfe2")
   public final String instanceKey;

   @ApiModelProperty(value = "Whether a new instance was started or an ongoing one was found.")
   public final Result result;

   @JsonCreator
   public SyncRequestResult(@JsonProperty("instanceKey") String instanceKey,
                            @JsonProperty("result") Result result) {
      this.instanceKey = instanceKey;
      this.result = result;
   }

   @ApiModel(description = "Outcome of a synchronization request.")
   public enum Result {
      NEW_INSTANCE_STARTED,
      /**
       * Returned when a synchronization was already running, in which case instanceKey names that
       * running instance.
       */
      FOUND_ONGOING_INSTANCE
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      SyncRequestResult that = (SyncRequestResult) o;
      // The enum is compared with ==, which also holds when both results are null.
      return Objects.equals(instanceKey, that.instanceKey) && result == that.result;
   }

   @Override
   public int hashCode() {
      return Objects.hash(instanceKey, result);
   }

   @Override
   public String toString() {
      return "SyncRequestResult{instanceKey='" + instanceKey + "', result=" + result + '}';
   }
}
