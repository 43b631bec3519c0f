/*
 * VM replication base that validates the remote session for the source site of the replication
 * named by replicationId.
 */
package com.vmware.h4.cloud.job;

public class C4BaseVmReplicationJob extends C4ReplicationBaseJob {


   protected final String replicationId;


   public C4BaseVmReplicationJob(String replicationId) {
      this.replicationId = replicationId;
   }

   protected void validateRemoteSession() {
      String sourceSite = vmReplication(replicationId).sourceInfo.site;

      validateRemoteSession(sourceSite);
   }

}
