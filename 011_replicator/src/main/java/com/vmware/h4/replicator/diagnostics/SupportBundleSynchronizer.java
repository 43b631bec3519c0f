/*
 * Reconciles locally stored support bundles with the list a manager reports, deleting those the
 * manager owns but no longer lists. Each deletion removes the bundle through the support bundle
 * service and then drops its repository record.
 */
package com.vmware.h4.replicator.diagnostics;

import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.diagnostics.SupportBundleRepo;
import com.vmware.h4.common.diagnostics.SupportBundleService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SupportBundleSynchronizer {

   private static final Logger log = LoggerFactory.getLogger(SupportBundleSynchronizer.class);

   @Autowired
   protected SupportBundleRepo supportBundleRepo;

   @Autowired
   protected SupportBundleService supportBundleService;

   // Deletes local bundles owned by the given manager that the manager no longer lists.
   public void cleanup(List<UUID> bundleIds, UUID managerId) {
      Set<UUID> managerBundles = new HashSet<>(bundleIds);
      Set<UUID> replicatorBundles = supportBundleRepo.all().stream()
            .map(bundle -> bundle.id)
            .collect(Collectors.toSet());

      // Ownership is matched by prefix: a bundle whose owner starts with the manager id and a
      // colon belongs to that manager, so bundles owned by other managers are left alone.
      final String managerPrefix = managerId.toString() + ":";
      replicatorBundles.forEach(bundleId -> {
         if (!managerBundles.contains(bundleId)) {
            // Optional.map is used only for its side effect; deleteBundle returns null to satisfy
            // it.
            supportBundleRepo.findById(bundleId)
                  .filter(b -> b.owner.startsWith(managerPrefix))
                  .map(bundle -> deleteBundle(bundle));
         }
      });
   }

   private SupportBundleInfo deleteBundle(SupportBundleInfo bundle) {
      log.debug("Deleting support bundle {}", bundle);
      supportBundleService.deleteBundle(bundle.id);
      supportBundleRepo.delete(bundle.id);
      return null;
   }
}
