// Stand-in helper: the property collector of an in-memory server (object specs, traversal specs and property paths).
package com.vmware.vlsi.sim;

import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Collector {
   private Collector() {
   }

   static void init() {
      Ops.op("PropertyCollector.retrieveContents", (w, mo, a) -> retrieve(w, (FilterSpec[]) a[0]).toArray(new ObjectContent[0]));
      Ops.op("PropertyCollector.retrievePropertiesEx", (w, mo, a) -> {
         List<ObjectContent> found = retrieve(w, (FilterSpec[]) a[0]);
         if (found.isEmpty()) {
            return null;
         }
         RetrieveResult r = new RetrieveResult();
         r.objects = found.toArray(new ObjectContent[0]);
         return r;
      });
      // Always null here, because retrievePropertiesEx returns every match at once and never sets
      // a continuation token; the real collector pages large results and expects that token back.
      Ops.op("PropertyCollector.continueRetrievePropertiesEx", (w, mo, a) -> null);
   }

   public static List<ObjectContent> retrieve(World w, FilterSpec[] specs) {
      List<ObjectContent> out = new ArrayList<>();
      for (FilterSpec fs : specs) {
         Map<String, TraversalSpec> named = new HashMap<>();
         for (ObjectSpec os : fs.objectSet) {
            collectNames(os.selectSet, named);
         }
         Set<ManagedObjectReference> objs = new LinkedHashSet<>();
         for (ObjectSpec os : fs.objectSet) {
            Mo mo = w.find(os.obj);
            if (mo == null) {
               continue;
            }
            if (!Boolean.TRUE.equals(os.skip)) {
               objs.add(mo.ref());
            }
            walk(w, mo, os.selectSet, named, objs, new HashSet<>());
         }
         for (ManagedObjectReference ref : objs) {
            Mo mo = w.find(ref);
            List<DynamicProperty> props = new ArrayList<>();
            boolean matched = false;
            for (PropertySpec ps : fs.propSet) {
               if (!Sim.isA(mo.type, ps.type.getName())) {
                  continue;
               }
               matched = true;
               // A null pathSet yields every property here, whereas the real collector returns the
               // object with no properties unless all is true.
               String[] paths = Boolean.TRUE.equals(ps.all) || ps.pathSet == null ? mo.props.keySet().toArray(new String[0]) : ps.pathSet;
               for (String path : paths) {
                  Object v = path(w, mo, path);
                  if (v != null) {
                     props.add(new DynamicProperty(path, v));
                  }
               }
            }
            if (matched) {
               out.add(new ObjectContent(ref, props.toArray(new DynamicProperty[0])));
            }
         }
      }
      return out;
   }

   private static void collectNames(SelectionSpec[] sel, Map<String, TraversalSpec> named) {
      if (sel == null) {
         return;
      }
      for (SelectionSpec s : sel) {
         if (s instanceof TraversalSpec && s.name != null && !named.containsKey(s.name)) {
            named.put(s.name, (TraversalSpec) s);
            collectNames(((TraversalSpec) s).selectSet, named);
         }
      }
   }

   private static void walk(World w, Mo mo, SelectionSpec[] sel, Map<String, TraversalSpec> named,
         Set<ManagedObjectReference> objs, Set<String> seen) {
      if (sel == null) {
         return;
      }
      for (SelectionSpec s : sel) {
         TraversalSpec ts = s instanceof TraversalSpec ? (TraversalSpec) s : named.get(s.name);
         if (ts == null || !Sim.isA(mo.type, ts.type.getName()) || !seen.add(mo.id + "/" + ts.path)) {
            continue;
         }
         for (ManagedObjectReference r : Sim.refs(path(w, mo, ts.path))) {
            Mo child = w.find(r);
            if (child != null) {
               if (!Boolean.TRUE.equals(ts.skip)) {
                  objs.add(child.ref());
               }
               walk(w, child, ts.selectSet, named, objs, seen);
            }
         }
      }
   }

   // A property path such as "summary.url": the first name is a property, the rest are fields of the data objects.
   public static Object path(World w, Mo mo, String path) {
      String[] parts = path.split("\\.");
      Object v = Sim.prop(w, mo, parts[0], null);
      for (int i = 1; i < parts.length && v != null; i++) {
         v = member(v, parts[i]);
      }
      return v;
   }

   private static Object member(Object o, String name) {
      try {
         Method m = Sim.getter(o.getClass(), name);
         if (m != null) {
            return m.invoke(o);
         }
         Field f = o.getClass().getField(name);
         return f.get(o);
      } catch (NoSuchFieldException e) {
         return null;
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }
}
