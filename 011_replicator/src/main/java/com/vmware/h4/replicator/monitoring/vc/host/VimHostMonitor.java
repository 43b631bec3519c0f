package com.vmware.h4.replicator.monitoring.vc.host;

import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.replicator.vc.monitoring.EntityInfo;
import com.vmware.h4.replicator.vc.monitoring.VimEntityRefresher;
import com.vmware.h4.replicator.vc.monitoring.VimMonitor;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;

/**
 * Host monitor that provides Host update notifications.
 * It polls using VimEntityRefresher and builds a HostUpdateInfo for each change found.
 *
 * Maintains a HostEntityInfo (and corresponding HostUpdateInfo) throughout the monitored Host's life.
 * Notifications are made via an associated HostUpdateHandler.
 */
public class VimHostMonitor extends VimMonitor<HostEntityInfo, VimHostMonitor.HostUpdateHandler> {

   /**
    * Host update handler, via which this monitor provides updates to the monitored Host.
    */
   public interface HostUpdateHandler {

      /**
       * Called if this Host's info is not found in a refresh and assumed removed.
       */
      void hostMissing(ManagedObjectReference moref, VlsiSettings conSettings);

      /**
       * Called if this Host info is first seen in a refresh.
       */
      void hostFirstSeen(ManagedObjectReference moref);

      /**
       * Called if this Host info has changes in a refresh.
       */
      void hostUpdated(ManagedObjectReference moref, HostUpdateInfo hostUpdate);

   }
   
   @Autowired
   protected HostRefresher hostRefresher;
   
   @Autowired
   protected ScheduledExecutorService hostMonitorPollScheduler;

   /**
    * Only constructor that simply calls superclass's.
    */
   public VimHostMonitor(List<Class<? extends ThreadConfigurer<?>>> configurerClasses) {
      super(configurerClasses);
   }

   @Override
   protected HostEntityInfo processUpdate(HostEntityInfo info,
                                                  HostEntityInfo oldInfo,
                                                  HostUpdateHandler handler,
                                                  final List<ThreadConfigurer<?>> threadConfigurers) {
      if (oldInfo == null) {
         // A first sighting notifies without a diff and records the new info.
         notifyHandler(h -> h.hostFirstSeen(info.key.moref), handler, threadConfigurers);
      } else { // if oldInfo is not null, get and send out new update info
         HostUpdateInfo hostUpdate = diff(info, oldInfo);
         // With no changes the handler is not called and null is returned instead of the info.
         if (!hostUpdate.hasUpdate()) {
            return null;
         }
         // The lambda captures this update, so every handler receives the same instance.
         notifyHandler(h -> h.hostUpdated(info.key.moref, hostUpdate), handler, threadConfigurers);
      }
      return info;
   }

   /**
    * @return a diff/update between the given new and old state of a Host.
    */
   protected HostUpdateInfo diff(HostEntityInfo info, HostEntityInfo oldInfo) {
      // HostEntityInfo has overridden equals(), so compare fields using that first
      if (info.equals(oldInfo)) {
         // An all-empty update, for which hasUpdate() is false.
         return new HostUpdateInfo(null, null, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false);
      }

      HostSystem.ConnectionState upConnectionState = null;
      byte[] upHostCert = null;
      List<String> addedTh = new ArrayList<>();
      List<String> removedTh = new ArrayList<>();

      // Enum constants compare by identity.
      if (info.connectionState != oldInfo.connectionState) {
         upConnectionState = info.connectionState;
      }
      // nullSafeEquals compares arrays by content, so an identical certificate resent in a new
      // array is not reported.
      if (!ObjectUtils.nullSafeEquals(info.certificate, oldInfo.certificate)) {
         upHostCert = info.certificate;
      }

      // Set difference in both directions. Old [a,b] and new [b,c] give added [c] and removed [a],
      // so the two lists are always disjoint.
      addedTh.addAll(info.trustedThumbprints);
      addedTh.removeAll(oldInfo.trustedThumbprints);
      removedTh.addAll(oldInfo.trustedThumbprints);
      removedTh.removeAll(info.trustedThumbprints);

      // The full new ip list is always passed; the flag uses order-sensitive list equality.
      return new HostUpdateInfo(upConnectionState, upHostCert, addedTh, removedTh, info.hostIps, !info.hostIps.equals(oldInfo.hostIps));
   }

   @Override
   protected void dealWithMissingEntity(EntityInfo.EntityKey key, HostUpdateHandler handler, final List<ThreadConfigurer<?>> threadConfigurers) {
      // Both the moref and the connection settings from the key reach the handler.
      notifyHandler(h -> h.hostMissing(key.moref, key.conSettings), handler, threadConfigurers);
   }

   @Override
   protected VimEntityRefresher<HostEntityInfo> getRefresher() {
      return hostRefresher;
   }
   
   @Override
   protected ScheduledExecutorService getScheduledExecutor() {
      return hostMonitorPollScheduler;
   }

}
