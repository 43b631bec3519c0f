// Stand-in helper: the managed objects of one in-memory server (virtualization manager, replication server, policy service).
package com.vmware.vlsi.sim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class World {
   // By "type:id"; ids may repeat across types (a replication group and its virtual machine share one).
   private final Map<String, Mo> objects = new ConcurrentHashMap<>();
   private final Map<String, Mo> byId = new ConcurrentHashMap<>();
   private final AtomicLong seq = new AtomicLong(1000);
   public final Map<String, Object> state = new ConcurrentHashMap<>();
   // Set when the world lives in a state file that other processes on this machine share.
   SharedFile shared;

   // Runs work on the current state: with a state file, under its lock, reading what other processes saved first and saving after.
   public <T> T locked(java.util.function.Supplier<T> work) {
      return shared == null ? work.get() : shared.run(work);
   }

   void replace(Map<String, Mo> objs, Map<String, Object> st, long next) {
      objects.values().removeIf(mo -> !SharedFile.LOCAL_TYPES.contains(mo.type));
      byId.values().removeIf(mo -> !SharedFile.LOCAL_TYPES.contains(mo.type));
      objs.values().forEach(mo -> {
         objects.put(mo.type + ":" + mo.id, mo);
         byId.put(mo.id, mo);
      });
      state.keySet().removeIf(k -> !SharedFile.LOCAL_STATE.contains(k));
      state.putAll(st);
      seq.set(Math.max(seq.get(), next));
   }

   long seq() {
      return seq.get();
   }

   public Mo find(ManagedObjectReference ref) {
      if (ref == null || ref.getValue() == null) {
         return null;
      }
      Mo exact = objects.get(ref.getType() + ":" + ref.getValue());
      return exact != null ? exact : byId.get(ref.getValue());
   }

   public Mo get(ManagedObjectReference ref) {
      Mo mo = find(ref);
      if (mo == null) {
         throw new ManagedObjectNotFound(ref);
      }
      return mo;
   }

   public Mo add(String type, String id) {
      Mo mo = new Mo(type, id);
      objects.put(type + ":" + id, mo);
      byId.put(id, mo);
      return mo;
   }

   public Mo create(String type, String idPrefix) {
      return add(type, idPrefix + "-" + seq.incrementAndGet());
   }

   public void remove(Mo mo) {
      objects.remove(mo.type + ":" + mo.id);
      byId.remove(mo.id, mo);
   }

   public List<Mo> all() {
      return new ArrayList<>(objects.values());
   }

   public List<Mo> ofType(String type) {
      List<Mo> result = new ArrayList<>();
      for (Mo mo : objects.values()) {
         if (Sim.isA(mo.type, type)) {
            result.add(mo);
         }
      }
      return result;
   }

   // Objects whose property holds ref (alone or in an array).
   public List<Mo> referring(String property, ManagedObjectReference ref) {
      List<Mo> result = new ArrayList<>();
      for (Mo mo : objects.values()) {
         Object v = mo.raw(property);
         if (v != null && Sim.refs(Sim.convert(v, Object.class)).stream().anyMatch(r -> r.getValue().equals(ref.getValue()))) {
            result.add(mo);
         }
      }
      return result;
   }

   public <T> T prop(Mo mo, String name, Type type) {
      return Sim.prop(this, mo, name, type);
   }

   public long next() {
      return seq.incrementAndGet();
   }
}
