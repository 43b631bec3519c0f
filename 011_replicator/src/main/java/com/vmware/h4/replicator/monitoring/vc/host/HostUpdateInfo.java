package com.vmware.h4.replicator.monitoring.vc.host;

import com.vmware.vim.binding.vim.HostSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Represents an update from a prior Host info state.
 * It enumerates changes to static properties of interest.
 */
public class HostUpdateInfo {

   /**
    * Updated connection state for this Host, null if unchanged from last update.
    */
   final public HostSystem.ConnectionState connectionState;

   /**
    * Newly added Host Thumbprints, guaranteed to be disjoint from removedTrustedThumbprints.
    */
   final public List<String> addedTrustedThumbprints = new ArrayList<>();

   /**
    * Removed Host Thumbprints, guaranteed to be disjoint from addedTrustedThumbprints
    */
   final public List<String> removedTrustedThumbprints = new ArrayList<>();

   /**
    * Updated certificate of the Host, null if unchanged SSL cert from last update.
    */
   final public byte[] certificate;

   /**
    * Current list of management and replication NFC IPs of the Host
    */
   final public List<HostEntityInfo.HostIp> currentHostIps = new ArrayList<>();

   /**
    * Indicator of a change in current host ips
    */
   final public boolean hostIpsChanged;

   /**
    * @return true if this Host update is non-empty.
    */
   public boolean hasUpdate() {
      // Only the hostIpsChanged flag counts for ips; currentHostIps is always filled, even when
      // nothing changed.
      return connectionState != null || certificate != null
            || !addedTrustedThumbprints.isEmpty() || !removedTrustedThumbprints.isEmpty()
            || hostIpsChanged;
   }

   /**
    * Constructor that performs a simple assignment for each member, sets up the added/removedTrustedThumbprints lists and currentHostIps.
    */
   public HostUpdateInfo(HostSystem.ConnectionState connectionState, byte[] certificate,
         Collection<String> addedTrustedThumbprints, Collection<String> removedTrustedThumbprints,
         Collection<HostEntityInfo.HostIp> currentHostIps, boolean hostIpsChanged) {
      super();
      this.connectionState = connectionState;
      this.certificate = certificate;
      // Inputs are copied into new mutable lists; null collections throw, so callers pass empty
      // ones. The disjointness of added and removed is not checked here and relies on the caller.
      this.addedTrustedThumbprints.addAll(addedTrustedThumbprints);
      this.removedTrustedThumbprints.addAll(removedTrustedThumbprints);
      // Holds the full current list, not a delta.
      this.currentHostIps.addAll(currentHostIps);
      this.hostIpsChanged = hostIpsChanged;
   }

   @Override
   public String toString() {
      return "HostUpdateInfo{" +
            "connectionState=" + connectionState +
            ", certificate=" + Arrays.toString(certificate) +
            ", addedTrustedThumbprints=" + addedTrustedThumbprints +
            ", removedTrustedThumbprints=" + removedTrustedThumbprints +
            ", hostIpsChanged=" + hostIpsChanged +
            ", currentHostIps=" + currentHostIps +
            '}';
   }

}
