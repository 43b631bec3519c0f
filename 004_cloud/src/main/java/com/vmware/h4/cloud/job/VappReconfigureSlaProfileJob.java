/*
 * Reconfigures the VM replications picked by SLA profile, org and vApp replication ids, then
 * reports the vApp replications they belong to. getVmReplications builds the selection, either
 * from the SLA profile (narrowed by org and ids when given) or, with no profile, from each listed
 * vApp replication id. Only HBRSRV replications are kept, and an empty selection throws.
 * onReconfigureFinished turns the per-VM results it is handed into one fetched vApp replication
 * per distinct vApp replication id.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.VmReplicationsBySlaProfileNotFoundException;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.replication.LocalVappReplicationService;
import com.vmware.h4.jobengine.JobExecution;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VappReconfigureSlaProfileJob extends MultiReplicationsReconfigureJob<List<VappReplicationInfo>> {
   private static final Logger log = LoggerFactory.getLogger(VappReconfigureSlaProfileJob.class);
   
   protected final String slaProfileId;
   protected final String org;
   protected final List<String> replicationIds;
   
   @Autowired
   protected LocalVappReplicationService replicationService;
   
   public VappReconfigureSlaProfileJob(String slaProfileId,
         String org,
         List<String> replicationIds,
         C4ReplicationReconfigureSettings settings) {
      super(settings);
      this.slaProfileId = slaProfileId;
      this.org = org;
      this.replicationIds = replicationIds;
   }
   
   @Override
   protected List<VappReplicationInfo> onReconfigureFinished(JobExecution<List<VappReplicationInfo>> jobExecution, 
         List<SingleVmReplicationInfo> results) {
      // distinct() makes a vApp with several VMs fetched once: three VM results from two vApps
      // give a list of two entries.
      return results.stream()
            .map(rep -> rep.vappReplicationId)
            .distinct()
            .map(rep -> replicationService.replication(rep))
            .collect(Collectors.toList());
   }
   
   @Override
   protected List<VmReplication> getVmReplications() {
      List<VmReplication> replications = null;
      if (slaProfileId != null) {
         if (org != null) {
            replications = vmReplicationRepo.findBySlaProfileIdAndOrg(
                  securityHolder.isAdmin(),
                  currentOwner(),
                  slaProfileId, 
                  org);
         } else {
            replications = vmReplicationRepo.findBySlaProfileId(
                  securityHolder.isAdmin(),
                  currentOwner(),
                  slaProfileId);
         }
         
         // A null id list means no narrowing; an empty list removes every match, so the empty
         // check below throws.
         if (replicationIds != null) {
            replications = replications.stream()
                  .filter(rep -> replicationIds.contains(rep.vappReplicationId))
                  .collect(Collectors.toList());
         }
      } else {
         // With no profile, a null id list yields nothing and ends in the exception below; ids
         // with no matching replications add nothing.
         replications = replicationIds == null ? Collections.emptyList() :
            replicationIds.stream()
               .flatMap(id -> vmReplicationRepo.findByVappReplicationId(id, 
                     currentOwner(),
                     securityHolder.isAdmin()).stream())
               .collect(Collectors.toList());
      }
      
      // Keep only HBRSRV replications; H4DM ones are skipped
      Map<DataEngine, List<VmReplication>> groupedReplications = replications.stream().collect(Collectors.groupingBy(r -> r.dataEngine));
      // getOrDefault keeps only the HBRSRV group, so replications of any other engine are dropped
      // too, not just H4DM.
      replications = groupedReplications.getOrDefault(DataEngine.HBRSRV, Collections.emptyList());
      // Logs null when there are no H4DM replications.
      log.warn("Skipping H4DM based replications {}", groupedReplications.get(DataEngine.H4DM));
      if (replications.isEmpty()) {
         // The joined ids serve only the log line and the exception message, and stay null when no
         // ids were given.
         String replicationIdsAsString = replicationIds == null ? null :
            String.join(",", replicationIds);
         log.warn("No replications found for given criteria: slaProfileId={}, org={}, replicationIds={}",
               slaProfileId,
               org,
               replicationIdsAsString);
         throw new VmReplicationsBySlaProfileNotFoundException(slaProfileId,
               org,
               replicationIdsAsString);
      } else {
         return replications;
      }
   }
}
