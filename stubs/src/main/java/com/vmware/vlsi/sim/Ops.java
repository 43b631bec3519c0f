// Stand-in helper: the operations and computed properties of the in-memory servers, by managed object type.
package com.vmware.vlsi.sim;

import com.vmware.vlsi.util.MoRef;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Ops {
   public interface Op {
      Object call(World w, Mo mo, Object[] args);
   }

   public interface Prop {
      Object get(World w, Mo mo);
   }

   private static final Map<String, Op> OPS = new ConcurrentHashMap<>();
   private static final Map<String, Prop> PROPS = new ConcurrentHashMap<>();

   private Ops() {
   }

   public static void op(String typeAndMethod, Op op) {
      OPS.put(typeAndMethod, op);
   }

   public static void prop(String typeAndName, Prop prop) {
      PROPS.put(typeAndName, prop);
   }

   static Op op(String moType, String method) {
      return find(OPS, moType, method);
   }

   static Prop prop(String moType, String name) {
      return find(PROPS, moType, name);
   }

   private static <T> T find(Map<String, T> map, String moType, String member) {
      T direct = map.get(moType + "." + member);
      if (direct != null) {
         return direct;
      }
      Deque<Class<?>> todo = new ArrayDeque<>();
      todo.add(Sim.typeClass(moType));
      while (!todo.isEmpty()) {
         Class<?> c = todo.poll();
         T found = map.get(MoRef.getVmodlTypeName(c) + "." + member);
         if (found != null) {
            return found;
         }
         for (Class<?> s : c.getInterfaces()) {
            todo.add(s);
         }
      }
      return null;
   }
}
