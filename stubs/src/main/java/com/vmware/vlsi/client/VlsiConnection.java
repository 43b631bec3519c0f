// Stand-in for the virtualization manager client library's connection: makes binding stubs answered by an in-memory server.
package com.vmware.vlsi.client;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.sim.Stub;
import com.vmware.vlsi.sim.World;
import com.vmware.vlsi.util.MoRef;

public class VlsiConnection implements AutoCloseable {
   protected final World world;
   protected final VlsiSettings settings;
   protected final String user;

   public VlsiConnection(World world, VlsiSettings settings) {
      this.world = world;
      this.settings = settings;
      this.user = settings.getAuthenticator() == null ? null : settings.getAuthenticator().login(this);
   }

   public <T> T createStub(Class<T> type, ManagedObjectReference ref) {
      return Stub.of(type, world, ref);
   }

   public <T> T createStub(Class<T> type, String id) {
      return createStub(type, new MoRef(type, id));
   }

   public World getWorld() {
      return world;
   }

   public VlsiSettings getSettings() {
      return settings;
   }

   public String getUser() {
      return user;
   }

   @Override
   public void close() {
   }
}
