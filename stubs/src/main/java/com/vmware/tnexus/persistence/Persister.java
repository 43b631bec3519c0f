// Stand-in for the tunnel engine's storage: keeps the routing table as a JSON file in a folder.
package com.vmware.tnexus.persistence;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.tnexus.model.Table;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

public class Persister {
   static final String TABLE_FILE = "routing-table.json";

   private final ObjectMapper mapper = new ObjectMapper();
   private final Path folder;

   /** Creates the folder when it does not exist yet. */
   public Persister(String folder) throws IOException {
      this.folder = Files.createDirectories(Paths.get(folder));
   }

   /** The stored table, if one was saved. */
   public synchronized Optional<Table> load() throws IOException {
      Path file = folder.resolve(TABLE_FILE);
      if (!Files.exists(file)) {
         return Optional.empty();
      }
      return Optional.of(mapper.readValue(file.toFile(), Table.class));
   }

   /** Writes to a new file first and moves it over the old one, so a stored table is never half written. */
   public synchronized void save(Table table) {
      try {
         Path tmp = folder.resolve(TABLE_FILE + ".tmp");
         mapper.writeValue(tmp.toFile(), table);
         Files.move(tmp, folder.resolve(TABLE_FILE), StandardCopyOption.REPLACE_EXISTING,
               StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException e) {
         throw new UncheckedIOException("Cannot store the routing table in " + folder, e);
      }
   }
}
