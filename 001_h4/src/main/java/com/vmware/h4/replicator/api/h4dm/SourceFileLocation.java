/*
 * Immutable group of six values locating one source file: vimId, hostForAccess, datastoreId, path,
 * fileName and the isDisk flag. Jackson fills them from the same-named JSON properties through the
 * annotated constructor. All six fields take part in equality, hashing and the text form. Two
 * locations match only when every string and the flag agree, with null strings matching only null.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class SourceFileLocation {
   public final String vimId;
   public final String hostForAccess;
   public final String datastoreId;
   public final String path;
   public final String fileName;
   /**
    * Primitive, so unlike the five strings it can never be null. equals compares it first with ==,
    * before any of the Objects.equals calls.
    */
   public final boolean isDisk;

   @JsonCreator
   public SourceFileLocation(
         @JsonProperty("vimId") String vimId,
         @JsonProperty("hostForAccess") String hostForAccess,
         @JsonProperty("datastoreId") String datastoreId,
         @JsonProperty("path") String path,
         @JsonProperty("fileName") String fileName,
         @JsonProperty("isDisk") boolean isDisk) {
      this.vimId = vimId;
      this.hostForAccess = hostForAccess;
      this.datastoreId = datastoreId;
      this.path = path;
      this.fileName = fileName;
      this.isDisk = isDisk;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      SourceFileLocation that = (SourceFileLocation) o;
      // The boolean check comes first and short-circuits, so a pair that differs only in isDisk is
      // rejected without any string comparison.
      return isDisk == that.isDisk &&
            Objects.equals(vimId, that.vimId) &&
            Objects.equals(hostForAccess, that.hostForAccess) &&
            Objects.equals(datastoreId, that.datastoreId) &&
            Objects.equals(path, that.path) &&
            Objects.equals(fileName, that.fileName);
   }

   @Override
   public int hashCode() {

      return Objects.hash(vimId, hostForAccess, datastoreId, path, fileName, isDisk);
   }

   @Override
   public String toString() {
      return "SourceFileLocation{" +
            "vimId='" + vimId + '\'' +
            ", hostForAccess='" + hostForAccess + '\'' +
            ", datastoreId='" + datastoreId + '\'' +
            ", path='" + path + '\'' +
            ", fileName='" + fileName + '\'' +
            ", isDisk=" + isDisk +
            '}';
   }
}
