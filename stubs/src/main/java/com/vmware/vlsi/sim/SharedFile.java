// Stand-in helper: keeps an in-memory server's state (objects, properties, state maps) in a file that every process on this machine naming it shares.
package com.vmware.vlsi.sim;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

final class SharedFile {
   // Objects and state that belong to one process's sessions stay out of the file.
   static final Set<String> LOCAL_TYPES = Set.of("Task", "ContainerView", "HbrReplicaTask");
   static final Set<String> LOCAL_STATE = Set.of("sessions");
   private static final ObjectMapper JSON = Sim.JSON.copy().addMixIn(ManagedObjectReference.class, RefAsText.class);

   private final Path file;
   private final Path lockFile;
   private final World world;
   private final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);
   private String saved;

   private abstract static class RefAsText {
      @JsonValue
      public abstract String toString();
   }

   // The shared file of the world named by a setting's value; null (the state stays in this process) when it is unset.
   static SharedFile of(String file, World world) {
      return file == null || file.isEmpty() ? null : new SharedFile(Path.of(file), world);
   }

   SharedFile(Path file, World world) {
      this.file = file;
      this.lockFile = file.resolveSibling(file.getFileName() + ".lock");
      this.world = world;
   }

   <T> T run(Supplier<T> work) {
      synchronized (world) {
         if (depth.get() > 0) {
            return work.get();
         }
         depth.set(1);
         try (FileChannel ch = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
               FileLock lock = ch.lock()) {
            load();
            try {
               return work.get();
            } finally {
               save();
            }
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         } finally {
            depth.set(0);
         }
      }
   }

   private void load() throws IOException {
      if (!Files.exists(file)) {
         return;
      }
      // Compared by content: a file key (inode) may come back for another process's newer file.
      String text = Files.readString(file);
      if (text.equals(saved)) {
         return;
      }
      JsonNode root = JSON.readTree(text);
      Map<String, Mo> objects = new HashMap<>();
      for (JsonNode o : root.path("objects")) {
         Mo mo = new Mo(o.path("type").asText(), o.path("id").asText());
         for (Iterator<Map.Entry<String, JsonNode>> it = o.path("props").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            mo.set(e.getKey(), decode(e.getValue()));
         }
         objects.put(mo.type + ":" + mo.id, mo);
      }
      Map<String, Object> state = new HashMap<>();
      root.path("state").fields().forEachRemaining(e -> state.put(e.getKey(), decode(e.getValue())));
      world.replace(objects, state, root.path("seq").asLong());
      saved = text;
   }

   void save() {
      ObjectNode root = JSON.createObjectNode();
      root.put("seq", world.seq());
      for (Mo mo : world.all()) {
         if (!LOCAL_TYPES.contains(mo.type)) {
            ObjectNode o = root.withArray("objects").addObject().put("type", mo.type).put("id", mo.id);
            ObjectNode props = o.putObject("props");
            mo.props.forEach((k, v) -> props.set(k, encode(v)));
         }
      }
      ObjectNode state = root.putObject("state");
      world.state.forEach((k, v) -> {
         if (!LOCAL_STATE.contains(k)) {
            state.set(k, encode(v));
         }
      });
      try {
         String text = JSON.writeValueAsString(root);
         if (!text.equals(saved)) {
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            saved = text;
         }
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   // A value with what it takes to read it back: its class, or the kind of container.
   private static JsonNode encode(Object v) {
      ObjectNode n = JSON.createObjectNode();
      if (v instanceof JsonNode) {
         n.set("json", (JsonNode) v);
      } else if (v instanceof Map) {
         ObjectNode m = n.putObject("map");
         ((Map<?, ?>) v).forEach((k, e) -> m.set(String.valueOf(k), encode(e)));
      } else if (v instanceof Collection) {
         ((Collection<?>) v).forEach(e -> n.withArray("list").add(encode(e)));
         n.withArray("list");
      } else {
         // references of the client library's subclasses are read back as plain references
         n.put("class", v instanceof ManagedObjectReference ? ManagedObjectReference.class.getName()
               : v instanceof ManagedObjectReference[] ? ManagedObjectReference[].class.getName() : v.getClass().getName());
         n.set("value", JSON.valueToTree(v));
      }
      return n;
   }

   private static Object decode(JsonNode n) {
      if (n.has("json")) {
         return n.get("json");
      }
      if (n.has("map")) {
         Map<String, Object> m = new ConcurrentHashMap<>();
         n.get("map").fields().forEachRemaining(e -> m.put(e.getKey(), decode(e.getValue())));
         return m;
      }
      if (n.has("list")) {
         List<Object> l = new CopyOnWriteArrayList<>();
         n.get("list").forEach(e -> l.add(decode(e)));
         return l;
      }
      try {
         return JSON.treeToValue(n.get("value"), Class.forName(n.get("class").asText(), false, SharedFile.class.getClassLoader()));
      } catch (IOException | ClassNotFoundException e) {
         throw new IllegalStateException("Cannot read back " + n, e);
      }
   }
}
