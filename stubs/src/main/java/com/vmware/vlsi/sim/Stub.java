// Stand-in helper: a managed-object binding interface answered from the in-memory inventory (getters read properties, other calls run operations).
package com.vmware.vlsi.sim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotSupported;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class Stub implements InvocationHandler {
   private final World world;
   private final ManagedObjectReference ref;

   private Stub(World world, ManagedObjectReference ref) {
      this.world = world;
      this.ref = ref;
   }

   public static <T> T of(Class<T> type, World world, ManagedObjectReference ref) {
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new Stub(world, ref)));
   }

   @Override
   public Object invoke(Object proxy, Method m, Object[] args) {
      String name = m.getName();
      if (m.getDeclaringClass() == Object.class) {
         switch (name) {
            case "equals":
               return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                     && Proxy.getInvocationHandler(args[0]) instanceof Stub
                     && ref.equals(((Stub) Proxy.getInvocationHandler(args[0])).ref);
            case "hashCode":
               return ref.hashCode();
            default:
               return "Stub(" + ref + ")";
         }
      }
      if (name.equals("_getRef")) {
         return ref;
      }
      Object[] a = args == null ? new Object[0] : args;
      return world.locked(() -> call(m, a));
   }

   private Object call(Method m, Object[] a) {
      String name = m.getName();
      Mo mo = world.get(ref);
      Ops.Op op = Ops.op(mo.type, name);
      if (op != null) {
         Object result = op.call(world, mo, a);
         return m.getReturnType() == void.class ? null : Sim.convert(result, m.getGenericReturnType());
      }
      int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
      if (a.length == 0 && prefix > 0 && name.length() > prefix) {
         Object v = Sim.prop(world, mo, Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), m.getGenericReturnType());
         return v == null && m.getReturnType() == boolean.class ? Boolean.FALSE : v;
      }
      throw new NotSupported(mo.type + "." + name + " is not supported by the stand-in");
   }
}
