/*
 * Immutable JSON model with two independent boolean flags, h4dm and hbrsrv. Equality, hashing and
 * the string form all use both.
 */
package com.vmware.h4.cloud.api.model.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class DataEngineInfo {

   public final boolean h4dm;

   public final boolean hbrsrv;

   @JsonCreator
   public DataEngineInfo(@JsonProperty("h4dm") boolean h4dm,
                         @JsonProperty("hbrsrv") boolean hbrsrv) {
      this.h4dm = h4dm;
      this.hbrsrv = hbrsrv;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Because instanceof returns false for null, this one check covers both the null and the
      // wrong-type cases, while still accepting subclasses.
      if (!(o instanceof DataEngineInfo)) {
         return false;
      }

      DataEngineInfo that = (DataEngineInfo) o;

      return h4dm == that.h4dm
            && hbrsrv == that.hbrsrv;
   }

   @Override
   public int hashCode() {
      return Objects.hash(h4dm, hbrsrv);
   }

   @Override
   public String toString() {
      return "DataEngineInfo{" + "h4dm=" + h4dm + ", hbrsrv=" + hbrsrv + '}';
   }
}
