// Stand-in helper: one managed object of an in-memory server (its type, id and properties).
package com.vmware.vlsi.sim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Mo {
   public final String type;
   public final String id;
   final Map<String, Object> props = new ConcurrentHashMap<>();

   public Mo(String type, String id) {
      this.type = type;
      this.id = id;
   }

   public ManagedObjectReference ref() {
      return new ManagedObjectReference(type, id);
   }

   public Object raw(String name) {
      return props.get(name);
   }

   public Mo set(String name, Object value) {
      if (value == null) {
         props.remove(name);
      } else {
         props.put(name, value);
      }
      return this;
   }

   public String name() {
      Object n = props.get("name");
      return n == null ? null : (n instanceof String ? (String) n : Sim.convert(n, String.class));
   }
}
