// Stand-in helper: loads the virtualization manager's inventory data file and converts its values to binding types.
package com.vmware.vlsi.sim;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.util.MoRef;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Sim {
   // Setting (system property, or environment variable VC_INVENTORY_FILE) naming the data file; default: vc-inventory.json on the class path.
   public static final String SETTING = "vc.inventory.file";
   // Setting (system property, or environment variable VC_STATE_FILE) naming the file in which the virtualization manager's state is
   // shared by every process on this machine that names it (replicators of one site, the cloud); unset: the state stays in this process.
   public static final String STATE_SETTING = "vc.state.file";
   // Setting (system property, or environment variable HBR_STATE_FILE) naming the file that keeps the local replication server's
   // state across restarts of the process; unset: the state stays in this process.
   public static final String HBR_STATE_SETTING = "hbr.state.file";
   public static final ObjectMapper JSON = new ObjectMapper()
         .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
         .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
         .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
   private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();
   private static final String[] PACKAGES = { "vim.", "vim.dvs.", "vim.view.", "vim.host.", "vim.vm.", "vim.option.",
         "vim.encryption.", "vmodl.query.", "vmodl." };
   private static JsonNode data;
   private static World vc;
   private static World hbr;
   private static World pbm;
   private static boolean hbrData;

   private Sim() {
   }

   public static synchronized JsonNode data() {
      if (data == null) {
         String file = System.getProperty(SETTING, System.getenv("VC_INVENTORY_FILE"));
         try (InputStream in = file != null ? new java.io.FileInputStream(new File(file))
               : Sim.class.getResourceAsStream("/vc-inventory.json")) {
            data = in == null ? JsonNodeFactory.instance.objectNode() : JSON.readTree(in);
         } catch (Exception e) {
            throw new IllegalStateException("Cannot read the inventory data file " + file, e);
         }
         vc = world(data.path("vc").path("objects"));
         vc.shared = SharedFile.of(System.getProperty(STATE_SETTING, System.getenv("VC_STATE_FILE")), vc);
         hbr = world(data.path("hbr").path("objects"));
         hbr.shared = SharedFile.of(System.getProperty(HBR_STATE_SETTING, System.getenv("HBR_STATE_FILE")), hbr);
         pbm = world(data.path("pbm").path("objects"));
         VimOps.init();
      }
      return data;
   }

   public static World vc() {
      data();
      return vc;
   }

   // The replication server, with its data port open once it is first used.
   public static World hbr() {
      data();
      synchronized (Sim.class) {
         if (!hbrData) {
            hbrData = true;
            HbrData.listen();
         }
      }
      return hbr;
   }

   public static World pbm() {
      data();
      return pbm;
   }

   private static World world(JsonNode objects) {
      World w = new World();
      for (JsonNode o : objects) {
         Mo mo = w.add(o.path("type").asText(), o.path("id").asText());
         for (Iterator<Map.Entry<String, JsonNode>> it = o.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!e.getKey().equals("type") && !e.getKey().equals("id") && !e.getValue().isNull()) {
               mo.set(e.getKey(), e.getValue());
            }
         }
      }
      return w;
   }

   @SuppressWarnings("unchecked")
   public static <T> T convert(Object v, Type t) {
      if (v == null) {
         return null;
      }
      if (t instanceof Class && ((Class<?>) t).isInstance(v) && !(v instanceof JsonNode)) {
         return (T) v;
      }
      try {
         if (v instanceof JsonNode) {
            return JSON.readerFor(JSON.constructType(t)).readValue((JsonNode) v);
         }
         return JSON.convertValue(v, JSON.constructType(t));
      } catch (Exception e) {
         throw new IllegalStateException("Inventory value " + v + " does not fit " + t, e);
      }
   }

   // Reads a property: computed ones first, then the stored value, typed by the binding's getter.
   @SuppressWarnings("unchecked")
   public static <T> T prop(World w, Mo mo, String name, Type type) {
      Ops.Prop p = Ops.prop(mo.type, name);
      Object v = p != null ? p.get(w, mo) : mo.raw(name);
      if (v == null) {
         return null;
      }
      Type t = type != null ? type : declaredType(mo.type, name);
      if (t == null) {
         return (T) (v instanceof JsonNode ? convert(v, Object.class) : v);
      }
      Object c = convert(v, t);
      if (p == null && v instanceof JsonNode) {
         mo.set(name, c);
      }
      return (T) c;
   }

   public static Type declaredType(String moType, String name) {
      Class<?> c = typeClass(moType);
      Method m = c == null ? null : getter(c, name);
      return m == null ? null : m.getGenericReturnType();
   }

   // The getter ("getName" or "isName", no parameters) of a property, or null.
   static Method getter(Class<?> c, String name) {
      String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
      for (Method m : c.getMethods()) {
         if (m.getParameterCount() == 0 && (m.getName().equals("get" + cap) || m.getName().equals("is" + cap))) {
            return m;
         }
      }
      return null;
   }

   public static Class<?> typeClass(String name) {
      if (name == null) {
         return null;
      }
      return TYPES.computeIfAbsent(name, n -> {
         List<String> candidates = new ArrayList<>();
         for (String p : PACKAGES) {
            candidates.add(p + n);
         }
         for (String prefix : new String[] { "HbrReplica:hbr.replica.", "SsoAdmin:sso.admin.", "PbmProfile:pbm.profile.",
               "PbmPlacement:pbm.placement.", "PbmCompliance:pbm.compliance." }) {
            String[] pp = prefix.split(":");
            if (n.startsWith(pp[0])) {
               candidates.add(pp[1] + n.substring(pp[0].length()));
            }
         }
         for (String cand : candidates) {
            try {
               Class<?> c = Class.forName("com.vmware.vim.binding." + cand);
               if (c.isInterface() && MoRef.getVmodlTypeName(c).equals(n)) {
                  return c;
               }
            } catch (ClassNotFoundException e) {
               // next candidate
            }
         }
         return Object.class;
      });
   }

   public static boolean isA(String type, String of) {
      if (type == null || of == null) {
         return false;
      }
      if (type.equals(of)) {
         return true;
      }
      Class<?> a = typeClass(type);
      Class<?> b = typeClass(of);
      return b != Object.class && b.isAssignableFrom(a);
   }

   // Every reference found in a value: a reference, an array or collection of them, or data-file text "Type:id".
   public static List<ManagedObjectReference> refs(Object v) {
      List<ManagedObjectReference> result = new ArrayList<>();
      if (v instanceof ManagedObjectReference) {
         result.add((ManagedObjectReference) v);
      } else if (v instanceof JsonNode) {
         JsonNode n = (JsonNode) v;
         if (n.isTextual() && n.asText().contains(":")) {
            result.add(ManagedObjectReference.parse(n.asText()));
         } else if (n.isArray()) {
            n.forEach(e -> result.addAll(refs(e)));
         }
      } else if (v instanceof Collection) {
         ((Collection<?>) v).forEach(e -> result.addAll(refs(e)));
      } else if (v != null && v.getClass().isArray()) {
         for (int i = 0; i < Array.getLength(v); i++) {
            result.addAll(refs(Array.get(v, i)));
         }
      }
      return result;
   }

   public static ManagedObjectReference[] refArray(List<Mo> mos) {
      return mos.stream().map(Mo::ref).toArray(ManagedObjectReference[]::new);
   }
}
