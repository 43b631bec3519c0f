/*
 * Holds one VM's entry from a VMware Cloud Director startup section: its boot order, the actions
 * taken at start and stop, and the delay of each. Jackson fills it through the constructor, which
 * substitutes default actions for missing ones. It is immutable, and it compares and hashes by all
 * five fields.
 */
package com.vmware.h4.cloud.api.model.replication.vapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(
   description = "Represents information related to the StartupSection Info entry in VMware Cloud Director for a VM."
)
public class VmStartupInfo {

   /**
    * Compared as a plain int; the constructor puts no bounds on it.
    */
   @ApiModelProperty(value = "Boot order number of the VM.", example = "0")
   public final int order;

   @ApiModelProperty(value = "Start action of the VM.", example = "powerOn")
   public final String startAction;

   /**
    * The value is stored as given; 0 is the documented example.
    */
   @ApiModelProperty(value = "Start delay for the VM in milliseconds.", example = "0")
   public final int startDelay;

   @ApiModelProperty(value = "Stop action of the VM.", example = "powerOff")
   public final String stopAction;

   @ApiModelProperty(value = "Stop delay for the VM in milliseconds.", example = "0")
   public final int stopDelay;

   @JsonCreator
   public VmStartupInfo(
      @JsonProperty("order") int order,
      @JsonProperty("startAction") String startAction,
      @JsonProperty("startDelay") int startDelay,
      @JsonProperty("stopAction") String stopAction,
      @JsonProperty("stopDelay") int stopDelay
   ) {
      this.order = order;
      // A null start action is stored as "powerOn", so this field is never null after
      // construction.
      this.startAction = startAction != null ? startAction : "powerOn";
      this.startDelay = startDelay;
      // Likewise, a null stop action becomes "powerOff".
      this.stopAction = stopAction != null ? stopAction : "powerOff";
      this.stopDelay = stopDelay;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }

      VmStartupInfo that = (VmStartupInfo) o;

      if (order != that.order) {
         return false;
      }
      if (startDelay != that.startDelay) {
         return false;
      }
      if (stopDelay != that.stopDelay) {
         return false;
      }
      // The null branches stay consistent with hashCode, though the constructor never leaves
      // either action null.
      if (startAction != null ? !startAction.equals(that.startAction) : that.startAction != null) {
         return false;
      }
      return stopAction != null ? stopAction.equals(that.stopAction) : that.stopAction == null;
   }

   @Override
   public int hashCode() {
      // The fields are combined with the 31-multiplier scheme. For example, order 1 ends up
      // contributing 31^4 = 923521 after the four later steps, and int overflow simply wraps.
      int result = order;
      result = 31 * result + (startAction != null ? startAction.hashCode() : 0);
      result = 31 * result + startDelay;
      result = 31 * result + (stopAction != null ? stopAction.hashCode() : 0);
      result = 31 * result + stopDelay;
      return result;
   }

   @Override
   public String toString() {
      return "VmStartupInfo{" +
         "order=" + order +
         ", startAction='" + startAction + '\'' +
         ", startDelay=" + startDelay +
         ", stopAction='" + stopAction + '\'' +
         ", stopDelay=" + stopDelay +
         '}';
   }
}
