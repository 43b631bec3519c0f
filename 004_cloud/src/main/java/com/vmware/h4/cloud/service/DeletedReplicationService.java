/*
 * Serves deleted-replication records read through DeletedReplicationRepo. It hands the c4Scheduler
 * executor and the same repo to BaseDeletedReplicationService. Listing passes along the current
 * principal and admin flag from C4SecurityHolder.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.replication.vm.DeletedReplicationInfo;
import com.vmware.h4.cloud.repo.DeletedReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.common.replication.BaseDeletedReplicationService;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DeletedReplicationService extends BaseDeletedReplicationService {

   protected final DeletedReplicationRepo deletedRepo;
   protected final C4SecurityHolder securityHolder;

   public DeletedReplicationService(
         @Qualifier("c4Scheduler") ScheduledExecutorService scheduler,
         DeletedReplicationRepo deletedRepo,
         C4SecurityHolder securityHolder) {
      // The executor is the bean qualified c4Scheduler; the base class receives it together with
      // the repo.
      super(scheduler, deletedRepo);
      this.deletedRepo = deletedRepo;
      this.securityHolder = securityHolder;
   }

   public List<DeletedReplicationInfo> deletedReplications() {
      // The repo receives the current principal and admin flag along with the query.
      return deletedRepo.listReplications(securityHolder.getPrincipal(), securityHolder.isAdmin());
   }

   public DeletedReplicationInfo getByReplicationId(String replicationId) {
      // Looks up by replication id alone and throws VmReplicationNotFoundException when no record
      // exists.
      return deletedRepo.findById(replicationId)
              .orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
   }

}
