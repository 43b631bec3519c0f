/*
 * Immutable value pairing a disk key with its uuid and change id. Equality and hashing use all
 * three fields: the int key is compared directly, and the uuid and change id are compared in a way
 * that allows null.
 */
package com.vmware.h4.replicator.h4dm.model;

import java.util.Objects;
import java.util.UUID;

@SuppressWarnings("EqualsHashCode")
public class DmSourceDiskInfo {
   public final int key;
   public final UUID uuid;
   public final String changeId;

   public DmSourceDiskInfo(final int key, final UUID uuid, final String changeId) {
      this.key = key;
      this.uuid = uuid;
      this.changeId = changeId;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      final DmSourceDiskInfo that = (DmSourceDiskInfo) o;
      return key == that.key &&
             Objects.equals(uuid, that.uuid) &&
             Objects.equals(changeId, that.changeId);
   }

   @Override
   public int hashCode() {
      // Hashes the same three fields that equals compares, so equal instances always get equal
      // hash codes.
      return Objects.hash(key, uuid, changeId);
   }

   @Override
   public String toString() {
      return "DmSourceDiskInfo{" + "key=" + key + ", uuid=" + uuid + ", changeId='" + changeId + '\'' + '}';
   }
}
