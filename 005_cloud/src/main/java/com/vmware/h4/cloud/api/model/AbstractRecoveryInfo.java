/*
 * Describes the recovery state of a replicated VM as an immutable JSON model whose concrete class
 * Jackson picks from the "type" property: "vcd", "vc" and "vcdTemplate" map to three subclasses,
 * and a missing type falls back to VmRecoveryInfo. The type id is an existing, visible property.
 * So the same string is also handed to the constructor and kept in the type field, and it is
 * written back out as an ordinary property on serialization. Equality, hashing and toString cover
 * only the three base fields.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.api.RecoveryState;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@JsonTypeInfo(
      use = JsonTypeInfo.Id.NAME,
      include = JsonTypeInfo.As.EXISTING_PROPERTY,
      property = "type",
      defaultImpl = VmRecoveryInfo.class,
      visible = true)
@JsonSubTypes({
      @JsonSubTypes.Type(value = VmRecoveryInfo.class, name = "vcd"),
      @JsonSubTypes.Type(value = VcRecoveryInfo.class, name = "vc"),
      @JsonSubTypes.Type(value = VmTemplateRecoveryInfo.class, name = "vcdTemplate")
})
@ApiModel(
      description = "Base class representing information of a recovered VM.")
public abstract class AbstractRecoveryInfo {

   @ApiModelProperty(
         value = "The type of recovery location. Possible values: vcd, vc.",
         example = "vcd")
   @Since("4")
   protected final String type;

   @ApiModelProperty(
         value = "State of VM recovery. Test failover, failover and cleanup failover test change it. "
               + "Possible values: [NOT_STARTED, IN_PROGRESS, TEST, COMPLETE]",
         example = "NOT_STARTED")
   public final RecoveryState recoveryState;

   @ApiModelProperty(value = "Date until the replication can benefit from optimized reverse",
         example = "1620575926016")
   @Since("4.3")
   public final Long optimizeUntil;

   @JsonCreator
   public AbstractRecoveryInfo(
         String type,
         RecoveryState recoveryState,
         Long optimizeUntil) {
      this.type = type;
      this.recoveryState = recoveryState;
      this.optimizeUntil = optimizeUntil;
   }

   // True only for the "vc" subclass; @JsonIgnore keeps this derived flag out of the JSON in both
   // directions.
   @JsonIgnore
   public boolean isVcRecovery() {
      return this instanceof VcRecoveryInfo;
   }

   @JsonIgnore
   public boolean isCloudRecovery() {
      return this instanceof VmRecoveryInfo;
   }

   @Override
   public String toString() {
      return "AbstractRecoveryInfo{" +
             "type='" + type + '\'' +
             ", recoveryState=" + recoveryState +
             ", optimizeUntil=" + optimizeUntil +
             '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // The exact-class check means a VcRecoveryInfo never equals a VmRecoveryInfo, even with
      // identical base fields. A subclass that adds state must override equals and hashCode for
      // that state to count.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      AbstractRecoveryInfo that = (AbstractRecoveryInfo) o;
      return Objects.equals(type, that.type) &&
             recoveryState == that.recoveryState &&
             Objects.equals(optimizeUntil, that.optimizeUntil);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, recoveryState, optimizeUntil);
   }
}
