/*
 * Immutable stop option holding only the disk cleanup choice. Jackson creates it through the
 * annotated constructor from a JSON "diskCleanup" property, and toString includes that value.
 */
package com.vmware.h4.common.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.common.api.DiskCleanup;

public class StopSettings {
   public final DiskCleanup diskCleanup;

   @JsonCreator
   public StopSettings(@JsonProperty("diskCleanup") DiskCleanup diskCleanup) {
      this.diskCleanup = diskCleanup;
   }

   @Override
   public String toString() {
      return "StopSettings{" +
            "diskCleanup=" + diskCleanup +
            '}';
   }
}
