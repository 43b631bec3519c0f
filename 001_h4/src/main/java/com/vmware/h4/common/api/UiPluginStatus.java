/*
 * Response body holding one status value for the vSphere plug-in. Swagger annotations describe it
 * in the API model, and @NotNull marks status as required for bean validation. The constructor
 * itself accepts null, so that constraint applies only where validation is run. The class carries
 * the version tag 4.6.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@Since("4.6")
@ApiModel(description = "Data structure which contains a single field containing " +
      "the status of the vSphere plugin.")
public class UiPluginStatus {

   /**
    * Jackson maps a JSON string to a constant by exact name. Under default mapper settings, a
    * string that matches none of them fails deserialization.
    */
   @ApiModel(description = "A simple enum that shows what's the current status of the vSphere plugin.")
   public enum Status {
      OK,
      OUTDATED,
      MISSING,
      UNKNOWN
   }

   @ApiModelProperty(
         value = "The status of the vSphere plug-in.",
         example = "OK"
   )
   @NotNull
   public final Status status;

   @JsonCreator
   public UiPluginStatus(
         @JsonProperty("status") Status status){
      this.status = status;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      UiPluginStatus that = (UiPluginStatus) o;
      // For an enum this reduces to identity, but it also copes with a null status.
      return Objects.equals(status, that.status);
   }

   @Override
   public int hashCode() {
      return Objects.hash(status);
   }

   @Override
   public String toString() {
      // Wraps the value in quotes, for example status='OK'.
      return "UiPluginStatus{"
             + "status='" + status + '\''
             + '}';
   }
}
