// Stand-in for the virtualization manager's binding type vmodl.ManagedObjectReference (type and id of a managed object).
package com.vmware.vim.binding.vmodl;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

public class ManagedObjectReference {
   public String type;
   public String value;
   public String serverGuid;

   public ManagedObjectReference() {
   }

   public ManagedObjectReference(String type, String value) {
      this.type = type;
      this.value = value;
   }

   @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
   public static ManagedObjectReference parse(String typeAndId) {
      int i = typeAndId.indexOf(':');
      return new ManagedObjectReference(typeAndId.substring(0, i), typeAndId.substring(i + 1));
   }

   public String getType() { return type; }
   public void setType(String type) { this.type = type; }
   public String getValue() { return value; }
   public void setValue(String value) { this.value = value; }
   public String getServerGuid() { return serverGuid; }
   public void setServerGuid(String serverGuid) { this.serverGuid = serverGuid; }

   @Override
   public boolean equals(Object o) {
      return o instanceof ManagedObjectReference && Objects.equals(type, ((ManagedObjectReference) o).type)
            && Objects.equals(value, ((ManagedObjectReference) o).value);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value);
   }

   @Override
   public String toString() {
      return type + ":" + value;
   }
}
