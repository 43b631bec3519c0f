/*
 * Optional hardware overrides for a recovered VM: CPU count, cores per socket, memory in MB and a
 * MAC address policy. A null numeric field is what the Optional-based constructor produces for an
 * empty value. Only the MAC policy gets a default, so it is the one field never null after
 * construction. Both constructors end in the JSON creator, so the defaulting rule lives in one
 * place.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Optional;

@ApiModel(description = "Represents custom virtual hardware settings to be applied on the recovered VM.")
public class CustomVirtualHardware {

   /**
    * Choice applied to the recovered VM's MAC addresses; DEFAULT is used whenever no policy is
    * supplied.
    */
   @ApiModel(description = "Policy for mac addresses of the recovered virtual machine.")
   public enum MacAddressPolicy {
      DEFAULT,
      GENERATE_NEW;
   }

   /**
    * Swagger documentation text and example come from "${...}" placeholders rather than literal
    * strings.
    */
   @ApiModelProperty(value =
      "${customVirtualHardware.numCpus.description}",
      example =
      "${customVirtualHardware.numCpus.example}")
   public final Integer numCpus;

   @ApiModelProperty(value =
      "${customVirtualHardware.numCoresPerSocket.description}",
      example =
      "${customVirtualHardware.numCoresPerSocket.example}")
   public final Integer numCoresPerSocket;

   @ApiModelProperty(value =
      "${customVirtualHardware.memoryInMB.description}",
      example =
      "${customVirtualHardware.memoryInMB.example}")
   public final Long memoryInMB;

   @ApiModelProperty(value =
      "${customVirtualHardware.macAddressPolicy.description}",
      example =
      "${customVirtualHardware.macAddressPolicy.example}")
   public final MacAddressPolicy macAddressPolicy;

   @JsonCreator
   public CustomVirtualHardware(@JsonProperty("numCpus") Integer numCpus,
                                @JsonProperty("numCoresPerSocket") Integer numCoresPerSocket,
                                @JsonProperty("memoryInMB") Long memoryInMB,
                                @JsonProperty("macAddressPolicy") MacAddressPolicy macAddressPolicy) {
      this.numCpus = numCpus;
      this.numCoresPerSocket = numCoresPerSocket;
      this.memoryInMB = memoryInMB;
      // A null or missing policy becomes DEFAULT. For example, JSON with no "macAddressPolicy" key
      // yields macAddressPolicy == DEFAULT.
      this.macAddressPolicy = macAddressPolicy != null ? macAddressPolicy : MacAddressPolicy.DEFAULT;
   }

   /**
    * Convenience constructor for Java callers: each empty Optional becomes null. An empty mac then
    * falls through to DEFAULT in the delegated constructor. The Optionals themselves must not be
    * null, or orElse throws NullPointerException.
    */
   public CustomVirtualHardware(Optional<Integer> cpus,
                                Optional<Integer> cores,
                                Optional<Long> memory,
                                Optional<MacAddressPolicy> mac) {
      this(cpus.orElse(null), cores.orElse(null), memory.orElse(null), mac.orElse(null));
   }

   @Override
   public String toString() {
      return "CustomVirtualHardware{" +
         "numCpus=" + numCpus +
         ", numCoresPerSocket=" + numCoresPerSocket +
         ", memoryInMB=" + memoryInMB +
         ", macAddressPolicy=" + macAddressPolicy +
         '}';
   }
}
