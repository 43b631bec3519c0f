/*
 * Fetches disk-usage time series from the local manager, either for one replication or for a whole
 * owner, and labels each result with the caller's own identifier. replicationSamples works out the
 * owner from the replication's org and the local site, then calls getDiskUsageSamples, which
 * connects as that owner. ownerSamples checks the owner first and then connects as admin. The
 * consolidationFunction setting, read through isAvgEnabled, picks the average or the maximum
 * series for every query.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.manager.api.exceptions.HistoricDataNotAvailableException;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;
import com.vmware.h4.manager.client.ManagerClient;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Remote disk usage service.
 */
@Service
public class DiskUsageService {

   /**
    * Sample consolidation function.
    */
   @Value("${disk.usage.consolidation.function:max}")
   protected String consolidationFunction;

   @Autowired
   protected ManagerConnector managerConnector;

   @Autowired
   protected OwnerAuthorizationChecker ownerAuthorizationChecker;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected VmReplicationRepo vmReplicationRepo;

   /**
    * Connects as the given owner when one is present and as the admin otherwise. Callers in this
    * class close the returned client with try-with-resources.
    */
   protected ManagerClient acquireManager(Optional<String> owner) {
      return owner.isPresent() ? managerConnector.acquire(owner.get()) : managerConnector.acquireAdmin();
   }

   /**
    * Returns disk usage samples for managers replication.
    *
    * @param replicationId      source replication Id
    * @param owner              source replication owner
    * @param managerReplicationId manager replication Id
    * @return disk usage samples for local delta
    */
   public DataPoints getDiskUsageSamples(String replicationId,
                                         Optional<String> owner,
                                         String managerReplicationId,
                                         Optional<Interval> resolution,
                                         Optional<Long> start,
                                         Optional<Long> end) {
      // The client is closed when the block exits, whichever branch returns or throws.
      try (ManagerClient mgr = acquireManager(owner)) {
         if (isAvgEnabled()) {
            // The series is relabelled with the source replicationId rather than the manager
            // replication id.
            return mgr.getAvgDiskUsage(managerReplicationId, resolution, start, end).withLabel(replicationId);
         } else {
            return mgr.getMaxDiskUsage(managerReplicationId, resolution, start, end).withLabel(replicationId);
         }
      } catch (HistoricDataNotAvailableException e) {
         // A missing-history error is rethrown carrying the source replicationId instead of the
         // manager replication id.
         throw new HistoricDataNotAvailableException(replicationId);
      }
   }

   /**
    * Returns disk usage samples for image sets provided by owner.
    *
    * @param owner the owner to get samples for
    * @return disk usage samples for local delta
    */
   public DataPoints ownerSamples(String owner,
                                  @RequestParam Optional<Interval> resolution,
                                  @RequestParam Optional<Long> start,
                                  @RequestParam Optional<Long> end) {
      // The authorization check runs before any manager connection is opened. The query itself
      // then uses admin credentials, not the owner's.
      ownerAuthorizationChecker.check(owner);
      try (ManagerClient mgr = managerConnector.acquireAdmin()) {
         if (isAvgEnabled()) {
            return mgr.getAvgOwnerDiskUsage(owner, resolution, start, end).withLabel(owner);
         } else {
            return mgr.getMaxOwnerDiskUsage(owner, resolution, start, end).withLabel(owner);
         }
      } catch (HistoricDataNotAvailableException e) {
         // Rethrown carrying the owner, which matches the label used on success.
         throw new HistoricDataNotAvailableException(owner);
      }
   }

   /**
    * Delta replication samples.
    *
    * @param replication VmReplication to get samples for
    * @return disk usage samples for local delta
    */
   public DataPoints replicationSamples(VmReplication replication, Optional<Interval> resolution, Optional<Long> start, Optional<Long> end) {
      final String replicationOrg;
      // vCenter replications take the org from the source side, and all others take it from the
      // destination side.
      if (vmReplicationRepo.isVcenterReplication(replication.id)) {
         replicationOrg = replication.sourceInfo.org;
      } else {
         replicationOrg = replication.destinationInfo.org;
      }
      // The owner combines that org with the local site. It is always passed as present, so
      // getDiskUsageSamples never falls back to the admin connection on this path.
      final String owner = OwnerUtils.buildOwner(replicationOrg, runtimeConfig.localSite());
      return getDiskUsageSamples(replication.id, Optional.of(owner), replication.managerReplicationId, resolution, start, end);
   }

   protected boolean isAvgEnabled() {
      // The match ignores case, so "avg" or "AVG" selects averages. Any other value, including the
      // default "max" or a value such as "mean", selects maximums.
      return "avg".equalsIgnoreCase(consolidationFunction);
   }
}
