/*
 * Immutable JSON snapshot of a source replication's synchronization progress: a percentage,
 * transferred and total byte counts, and optional checksum-comparison counts, bound by Jackson
 * through the annotated constructor. The byte counts use -1 for unknown, while the checksum counts
 * are boxed Longs that stay null when no checksum comparison runs. The class computes nothing
 * itself, so progress is stored as reported and is not derived from the byte counts.
 */
package com.vmware.h4.replicator.api.replication.source;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Progress of the ongoing synchronization of a source replication.")
public class ProgressInfo {

   @ApiModelProperty(value = "Progress in percent.", example = "42")
   public final int progress;

   /**
    * A -1 here or in bytesToTransfer marks an unknown count, so check for it before dividing; with
    * the example values 1048576 of 4194304 bytes is 25%.
    */
   @ApiModelProperty(value = "Bytes transferred so far, -1 when unknown.", example = "1048576")
   public final long bytesTransferred;

   @ApiModelProperty(value = "Bytes to transfer in total, -1 when unknown.", example = "4194304")
   public final long bytesToTransfer;

   /**
    * Null rather than -1 means no checksum comparison; dividing checksumComparedBytes by this
    * total gives that comparison's share done, e.g. 2 GB of 8 GB is 25%.
    */
   @ApiModelProperty(value = "Bytes to compare by checksum in total, if a checksum comparison runs.")
   public final Long checksumTotalBytes;

   @ApiModelProperty(value = "Bytes compared by checksum so far, if a checksum comparison runs.")
   public final Long checksumComparedBytes;

   @JsonCreator
   public ProgressInfo(@JsonProperty("progress") int progress,
                       @JsonProperty("bytesTransferred") long bytesTransferred,
                       @JsonProperty("bytesToTransfer") long bytesToTransfer,
                       @JsonProperty("checksumTotalBytes") Long checksumTotalBytes,
                       @JsonProperty("checksumComparedBytes") Long checksumComparedBytes) {
      this.progress = progress;
      this.bytesTransferred = bytesTransferred;
      this.bytesToTransfer = bytesToTransfer;
      this.checksumTotalBytes = checksumTotalBytes;
      this.checksumComparedBytes = checksumComparedBytes;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ProgressInfo that = (ProgressInfo) o;
      // Objects.equals on the boxed counts makes two absent checksum values equal, while a null
      // and a 0 differ.
      return progress == that.progress && bytesTransferred == that.bytesTransferred
              && bytesToTransfer == that.bytesToTransfer && Objects.equals(checksumTotalBytes, that.checksumTotalBytes)
              && Objects.equals(checksumComparedBytes, that.checksumComparedBytes);
   }

   @Override
   public int hashCode() {
      return Objects.hash(progress, bytesTransferred, bytesToTransfer, checksumTotalBytes, checksumComparedBytes);
   }

   @Override
   public String toString() {
      return "ProgressInfo{" +
              "progress=" + progress +
              ", bytesTransferred=" + bytesTransferred +
              ", bytesToTransfer=" + bytesToTransfer +
              ", checksumTotalBytes=" + checksumTotalBytes +
              ", checksumComparedBytes=" + checksumComparedBytes +
              '}';
   }
}
