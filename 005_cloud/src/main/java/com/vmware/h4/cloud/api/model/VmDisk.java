/*
 * Immutable disk entry in VM details, bound from the JSON keys key, capacity and label, with
 * equals and hashCode over all three fields so that lists of disks compare by value.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Defines no toString, so inside VirtualMachineDetails.toString each disk prints as Object's
 * default class name and hash code.
 */
public class VmDisk {
   public final long key;
   public final long capacity;
   public final String label;

   @JsonCreator
   public VmDisk(@JsonProperty("key") long key, @JsonProperty("capacity") long capacity, @JsonProperty
      ("label") String label) {
      this.key = key;
      this.capacity = capacity;
      this.label = label;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof VmDisk)) return false;
      VmDisk that = (VmDisk) o;
      return key == that.key && capacity == that.capacity && Objects.equals(label, that.label);
   }

   @Override
   public int hashCode() {
      return Objects.hash(key, capacity, label);
   }
}
