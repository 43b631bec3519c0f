/*
 * Holds one security tag name as a single-field JSON model, which Jackson creates through the
 * annotated constructor.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

@Since("4.7")
public class VmSecurityTag {
   public final String tagName;

   @JsonCreator
   public VmSecurityTag(@JsonProperty("tagName") String tagName) {
      this.tagName = tagName;
   }
}
