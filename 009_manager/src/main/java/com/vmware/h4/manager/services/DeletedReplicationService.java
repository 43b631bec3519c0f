/*
 * Binds the shared deleted-replication logic to this manager's repository and to the executor
 * registered as healthCheckScheduler; all behavior comes from the base class.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.common.replication.BaseDeletedReplicationService;
import com.vmware.h4.manager.repo.DeletedReplicationRepo;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DeletedReplicationService extends BaseDeletedReplicationService {
   public DeletedReplicationService(
         @Qualifier("healthCheckScheduler") ScheduledExecutorService scheduler,
         DeletedReplicationRepo deletedRepo) {
      super(scheduler, deletedRepo);
   }
}
