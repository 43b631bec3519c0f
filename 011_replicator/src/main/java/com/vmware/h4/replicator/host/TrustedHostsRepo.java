/*
 * Keeps trusted hosts in a concurrent map keyed by the pair of vc id and host id, so several
 * threads can add, look up, remove and list hosts without extra locking. Each operation builds a
 * fresh key from the two ids. Lookups still match because the key class defines equals and
 * hashCode over both ids.
 */
package com.vmware.h4.replicator.host;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/*
 * In-memory store of trusted hosts, keyed by vc id and host id.
 */
public class TrustedHostsRepo {

   protected Map<HostKey, TrustedHost> state;

   public TrustedHostsRepo() {
      this.state = new ConcurrentHashMap<>();
   }

   public Optional<TrustedHost> findById(final String vcId, final String hostId) {
      // A missing key yields an empty Optional rather than null.
      return Optional.ofNullable(state.get(new HostKey(vcId, hostId)));
   }

   public TrustedHost add(final TrustedHost host) {
      // Replaces any host already stored under the same vc id and host id, and returns that
      // previous host, or null if there was none.
      return state.put(new HostKey(host.vcId, host.id), host);
   }

   public TrustedHost remove(final String vcId, final String hostId) {
      return state.remove(new HostKey(vcId, hostId));
   }

   public Collection<TrustedHost> getAll() {
      // Read-only view backed by the map's values, so later adds and removes show through it.
      return Collections.unmodifiableCollection(state.values());
   }

   public class HostKey {
      public final String vcId;
      public final String hostId;

      public HostKey(final String vcId, final String hostId) {
         this.vcId = vcId;
         this.hostId = hostId;
      }

      @Override
      public String toString() {
         final StringBuilder sb = new StringBuilder("HostKey{");
         sb.append("vcId='").append(vcId).append('\'');
         sb.append(", hostId='").append(hostId).append('\'');
         sb.append('}');
         return sb.toString();
      }

      @Override
      public boolean equals(final Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;
         final HostKey hostKey = (HostKey) o;
         return Objects.equals(vcId, hostKey.vcId) &&
                Objects.equals(hostId, hostKey.hostId);
      }

      @Override
      public int hashCode() {
         return Objects.hash(vcId, hostId);
      }
   }
}
